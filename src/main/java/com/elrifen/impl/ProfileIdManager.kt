package com.elrifen.impl

import com.elrifen.impl.connection.Connector
import com.elrifen.impl.connection.CookieManager

/**
 * Keeps the profile ID as a cookie of the host, one per domain group, so the Connector (and any
 * WebView of the app) sends it along. Without a WebView cookie store nothing is kept.
 */
class ProfileIdManager {

    companion object {
        const val COOKIE_PREFIX = "ef_profile_"
        /**
         * Two years: 2 × 365 × 24 × 3600 = 63,072,000 seconds.
         */
        private const val MAX_AGE_SECONDS = 2 * 365 * 24 * 3600
    }

    fun getProfileId(hostName: String, domainGroupId: String): String? {
        val cookies = CookieManager.instance?.getCookie(Connector.baseUrl(hostName)) ?: return null
        val name = COOKIE_PREFIX + domainGroupId
        // For a header such as "a=1; ef_profile_g=xyz", group "g" gives "xyz". Matching on "name="
        // keeps "ef_profile_g2" from matching group "g".
        return cookies.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substring(name.length + 1)
    }

    fun setProfileId(profileId: String, hostName: String, domainGroupId: String) {
        val cookieManager = CookieManager.instance ?: return
        cookieManager.setCookie(
            Connector.baseUrl(hostName),
            "$COOKIE_PREFIX$domainGroupId=$profileId; Max-Age=$MAX_AGE_SECONDS; Path=/"
        )
        cookieManager.flush()
    }
}
