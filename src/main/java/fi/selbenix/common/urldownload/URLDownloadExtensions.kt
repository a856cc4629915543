/*
 * Shorthand setters that put a ContentType's typeName into Accept or the content type, and an ETag
 * into If-None-Match.
 */
package fi.selbenix.common.urldownload

fun URLDownload.setAccept(contentType: ContentType)
{
    setRequestHeader("Accept", contentType.typeName)
}

fun URLDownload.setContentType(contentType: ContentType)
{
    setContentType(contentType.typeName)
}

fun URLDownload.setIfNoneMatch(etag: String?)
{
    setRequestHeader("If-None-Match", etag)
}
