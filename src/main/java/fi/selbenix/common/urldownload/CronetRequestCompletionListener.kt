/*
 * Called with a download when it ends in success or final failure.
 */
package fi.selbenix.common.urldownload

interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)
}
