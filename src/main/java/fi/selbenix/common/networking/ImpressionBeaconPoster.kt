package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

/**
 * A callBeacon function call is performed for each URL when `postToBeacons` is called. These calls happen
 * on the thread that `postToBeacons` is called on.
 *
 * `makeURLDownloading` produces a poster which queues a download of each URL on the given download queue.
 */
class ImpressionBeaconPoster(private val callBeacon: (URL) -> Unit) {

    /**
     * An empty list makes no calls; each URL is passed once, in list order, including duplicates.
     */
    fun postToBeacons(urls: List<URL>) {
        for (url in urls) {
            callBeacon(url)
        }
    }

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue) = ImpressionBeaconPoster({ url ->
            val download = URLDownload(url, null)
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                }
            })
            queue.queueDownload(download)
        })
    }

}
