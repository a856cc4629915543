/*
 * Callbacks that follow one edition's download from its start through progress updates to success
 * or failure.
 */
package fi.selbenix.editions

interface DownloadProgressListener {
    fun editionWillStartDownload(edition: Edition)

    fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long
    )

    fun editionDidDownload(edition: Edition)

    /**
     * The exception is nullable, so a failure can be reported without a cause.
     */
    fun editionDidFailDownload(edition: Edition, exception: Throwable?)

    fun editionDidFailWithNoEntitlements(edition: Edition)
}
