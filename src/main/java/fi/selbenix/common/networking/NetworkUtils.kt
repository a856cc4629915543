/*
 * Helpers for HTTP request strings: a Basic Authorization header value built from credentials, and
 * query parameters joined into a query string. JvmName exposes them to Java as static methods of
 * NetworkUtils.
 */
@file:JvmName("NetworkUtils")

package fi.selbenix.common.networking

import android.util.Base64

import fi.selbenix.common.extensions.QueryKeyValuePair

const val BASIC_AUTH_PREFIX = "Basic "



fun encodeBasicAuthorization(username: String, password: String): String {
    val basicAuthorizationString = java.lang.String("$username:$password")
    val basicAuthorizationBytes = basicAuthorizationString.getBytes(Charsets.UTF_8)
    // Standard Base64 on one line (NO_WRAP); for example user "a" and password "b" give
    // "Basic YTpi".
    return BASIC_AUTH_PREFIX + Base64.encodeToString(basicAuthorizationBytes, Base64.NO_WRAP)
}



/**
 * Pairs are joined with "&" in list order, and a pair with a null value adds its bare key. For
 * example, ("a","1") followed by ("b",null) gives "a=1&b". Nothing is URL-encoded.
 */
fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String {
    var queryString = ""
    queryParams.forEach { (key, value) ->
        queryString += if (queryString.isNotEmpty()) "&" else ""
        queryString += key
        value?.let {
            queryString += "=$value"
        }
    }

    return queryString
}
