/*
 * Converts a java.net.URL to an Android Uri, splits its query into key/value pairs, and rebuilds
 * the URL without its query.
 */
package fi.selbenix.common.extensions

import android.net.Uri
import fi.selbenix.common.Log
import java.net.URI
import java.net.URL

fun URL.androidUri(): Uri {
    return Uri.parse(this.toString())
}

fun URL.queryParams(): List<QueryKeyValuePair> {
    val pairs = mutableListOf<QueryKeyValuePair>()
    // A null or blank query gives an empty list.
    query?.ifNotNullOrBlank {
        split("&").forEach { component ->
            val keyAndValue = component.split("=")
            // For example, "a=b=c" splits into three parts and is logged and dropped, while "flag"
            // gives key flag with a null value.
            if (keyAndValue.size > 2) {
                Log.warn("Unsupported component size: ${keyAndValue.size} ($component)")
            } else {
                // Keys and values are kept exactly as written in the query, without
                // percent-decoding.
                pairs.add(QueryKeyValuePair(keyAndValue[0], keyAndValue.getOrElse(1) { null }))
            }
        }
    }
    return pairs
}

fun URL.stringWithoutQuery(): String {
    val uri = toURI()
    // Only the query is passed as null, so scheme, user info, host, port, path and fragment carry
    // over.
    val urlWithoutQuery = URI(uri.scheme, uri.userInfo, uri.host, uri.port, uri.path, null, uri.fragment)
    return urlWithoutQuery.toString()
}
