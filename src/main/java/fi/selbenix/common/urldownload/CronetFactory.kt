/*
 * Builds a CronetEngine for downloads. It uses the Google Play Services Cronet provider when that
 * provider installs, and otherwise the bundled Java implementation. It then turns on HTTP/2 and
 * Brotli, optionally adds public-key pins for two hosts, and optionally adds a disk HTTP cache.
 * The install outcome is kept in a field shared by all calls, and create is synchronized so that
 * outcome is settled once rather than raced.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory {
    /**
     * Null until the first create call, then true or false for every later call, so the provider
     * install is attempted at most once while this object lives.
     */
    private var usePlayCronetEngine: Boolean? = null

    data class CacheConfig(val cacheDir: File, val cacheSize: Long)

    @JvmOverloads
    @Synchronized
    fun create(context: Context, isCertificatePinningDisabled: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        /**
         * Tasks.await blocks and refuses to run on the main thread, so callers must already be on
         * a worker thread.
         */
        Assertions.assertNotMainThread()

        // the Play Services engine is used only if its provider can be installed; the result is remembered
        usePlayCronetEngine = usePlayCronetEngine ?: run {
            try {
                Tasks.await(CronetProviderInstaller.installProvider(context))
                true
            } catch (e: Throwable) {
                Log.warn(e)
                if (e.cause is GooglePlayServicesRepairableException)  {
                    Log.debug { "Google Play Services repairable. Not doing anything for now." }
                }
                // Any failure, repairable or not, falls back to the Java engine, and that choice
                // is remembered for later calls.
                false
            }
        }

        val cronetEngineBuilder = when {
            usePlayCronetEngine == true -> CronetEngine.Builder(context)
            else -> {
                JavaCronetProvider(context).createBuilder()
            }
        }.enableHttp2(true).enableBrotli(true)

        /**
         * Both hosts get the same key set, the pins cover their subdomains, and they expire on a
         * fixed far-off date.
         */
        if (!isCertificatePinningDisabled) {
            val publicKeys = certificatePublicKeysMatchingFingerprints()
            GregorianCalendar(2100, Calendar.JANUARY, 1).time.let {
                cronetEngineBuilder.addPublicKeyPins("pinned-host-one.example", publicKeys, true, it)
                cronetEngineBuilder.addPublicKeyPins("pinned-host-two.example", publicKeys, true, it)
            }
        }

        cacheConfig?.let {
            // The directory is created before its path is handed to the builder as storage.
            cacheConfig.cacheDir.ensureDirExists()

            cronetEngineBuilder.run {
                setStoragePath(cacheConfig.cacheDir.absolutePath)
                enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.cacheSize)
            }
        }

        return cronetEngineBuilder.build()
    }
}
