/*
 * One query-string component: a key and a value that is null when no '=' appears.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(
    val key: String,
    val value: String?
)
