/*
 * Carries the URL whose download failed, with the failure as cause.
 */
package fi.selbenix.common.rx

import java.net.URL

class DownloadError(val url: URL, cause: Throwable) : Exception(cause)
