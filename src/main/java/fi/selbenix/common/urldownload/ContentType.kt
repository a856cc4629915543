/*
 * Request body content types, each holding its MIME type string.
 */
package fi.selbenix.common.urldownload

enum class ContentType(val typeName: String) {
    JSON("application/json"),
    FORM("application/x-www-form-urlencoded"),
}
