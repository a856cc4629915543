/*
 * Reaches non-public members of AdManager through reflection to build one through its static
 * create factory, read its AppdataNetworking, MRAID file and user token, and invalidate it. Each
 * wrapper fetches a Method from a getter, makes it accessible and invokes it. Every wrapper except
 * invalidate rethrows any failure as IllegalStateException, while invalidate only logs it.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import java.io.File
import java.lang.reflect.Method

object AdsPrivateApi {

    fun appdataNetworking(adManager: AdManager): AppdataNetworking {
        return try {
            val method = appdataNetworkingMethod
            method.isAccessible = true
            method.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun createAdManager(
        application: Application, applicationIdentifier: String,
        dataDirLocation: StorageOption, appdataNetworking: AppdataNetworking,
        isAdInventoryAnalyticsEnabled: Boolean
    ): AdManager {
        return try {
            val factory = adManagerFactory
            factory.isAccessible = true
            // The null receiver calls create as a static method. The arguments must follow the
            // parameter order listed in adManagerFactory.
            factory.invoke(
                null, application, applicationIdentifier, dataDirLocation, appdataNetworking,
                isAdInventoryAnalyticsEnabled
            ) as AdManager
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    /**
     * Boolean::class.javaPrimitiveType matches a parameter of primitive boolean, not
     * java.lang.Boolean. Each access repeats the lookup.
     */
    val adManagerFactory: Method
        get() = AdManager::class.java.getDeclaredMethod(
            "create",
            Application::class.java,
            String::class.java,
            StorageOption::class.java,
            AppdataNetworking::class.java,
            Boolean::class.javaPrimitiveType
        )
    val appdataNetworkingMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    val getMraidFileMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("getMraidFile")
    val getUserTokenMethod: Method
        get() = AdManager::class.java.getDeclaredMethod(
            "getUserToken", IAnalyticsUserTokenDownloader.TokenListener::class.java
        )
    val invalidateMethod: Method
        get() = AdManager::class.java.getDeclaredMethod("invalidate")

    fun getMraidFile(adManager: AdManager?): File? {
        // A null manager returns null without any reflection. A null result from the invoked
        // method fails the cast instead and surfaces as IllegalStateException.
        adManager ?: return null
        return try {
            val method = getMraidFileMethod
            method.isAccessible = true
            method.invoke(adManager) as File
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getUserToken(adManager: AdManager, tokenListener:
    IAnalyticsUserTokenDownloader.TokenListener) {
        try {
            val method = getUserTokenMethod
            method.isAccessible = true
            // The listener is passed straight to the invoked method. When it is called back is
            // decided inside AdManager.
            method.invoke(adManager, tokenListener)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun invalidate(adManager: AdManager) {
        try {
            val method = invalidateMethod
            method.isAccessible = true
            method.invoke(adManager)
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

}
