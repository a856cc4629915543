/*
 * Calls non-public members of Maggio through reflection. Each getter looks up a declared Method by
 * name and parameter types, and each inject or invalidate function fetches that Method, makes it
 * accessible and invokes it. Any exception from lookup or invocation is logged and swallowed, so
 * callers get no sign of failure.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.editions.internal.service

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.lang.reflect.Method

/**
 * The getters run getDeclaredMethod on every access, so each call gets a new Method, and the
 * accessibility flag is set again each time.
 */
val invalidateInstanceMethod: Method
    get() = Maggio::class.java.getDeclaredMethod("invalidateInstance")

val setBookmarksGatewayMethod: Method
    get() = Maggio::class.java.getDeclaredMethod(
        "setBookmarksGateway",
        BookmarksGateway::class.java
    )

val setDisablePreplacedAds: Method
    get() = Maggio::class.java.getDeclaredMethod(
        "setDisablePreplacedAds",
        java.lang.Boolean.TYPE
    )

val setEnableCrosswords: Method
    get() = Maggio::class.java.getDeclaredMethod(
        "setEnableCrosswords",
        java.lang.Boolean.TYPE
    )

fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway?) {
    try {
        val method = setBookmarksGatewayMethod
        method.isAccessible = true
        method.invoke(maggio, bookmarksGateway)
    } catch (exception: Exception) {
        Log.error(exception)
    }
}

fun injectEnableCrosswords(maggio: Maggio, enableCrosswords: Boolean) {
    try {
        val method = setEnableCrosswords
        method.isAccessible = true
        method.invoke(maggio, enableCrosswords)
    } catch (exception: java.lang.Exception) {
        Log.error(exception)
    }
}

fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
    try {
        val method = setDisablePreplacedAds
        method.isAccessible = true
        method.invoke(maggio, disablePreplacedAds)
    } catch (exception: java.lang.Exception) {
        Log.error(exception)
    }
}

fun invalidateInstance() {
    try {
        val method = invalidateInstanceMethod
        method.isAccessible = true
        // Invoking with a null receiver only works when the target method is static.
        method.invoke(null)
    } catch (exception: Exception) {
        Log.error(exception)
    }
}
