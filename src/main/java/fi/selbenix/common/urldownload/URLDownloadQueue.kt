/*
 * Runs URL downloads through Cronet with at most maxConcurrency active, holding waiting downloads
 * in a deque and started ones in a list. Every public operation posts a task to
 * backgroundExecutor, and both collections are changed only inside those tasks, so with the
 * default single-thread executor they change one task at a time, in posting order. A queued
 * download is reset and enqueued, and startNextDownload then starts it. Completion through
 * onDownloadCompleted, or cancellation, frees its slot and pulls the next one.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

@Suppress("unused")
class URLDownloadQueue @JvmOverloads constructor(
    private val name: String,
    context: Context,
    private val urlDownloadFactory: UrlDownloadFactory =  defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null
) :
    IUrlDownloadQueue, CronetRequestCompletionListener
{
    // Waiting downloads; prioritized ones are added at the front.
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    private val runningURLDownloads: MutableList<URLDownload> = ArrayList()
    private lateinit var cronetEngine: CronetEngine
    private lateinit var requestFactory: CronetRequestFactory
    private var maxConcurrency: Int = 10

    init {
        initHttpClient(context)
    }

    private fun initHttpClient(context: Context) {
        // The engine and request factory are created on backgroundExecutor, so with a
        // single-thread executor every task posted after construction sees both initialized.
        backgroundExecutor.execute {
            cronetEngine =
                CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled, cacheConfig)
            requestFactory = CronetRequestFactory(
                cronetEngine,
                Executors.newSingleThreadExecutor(),
                this
            )
        }
    }

    override fun getUrlDownloadFactory(): UrlDownloadFactory = urlDownloadFactory

    @Synchronized
    private fun startNextDownload()
    {
        // Each task starts at most one download and then posts another, filling free slots one by
        // one: with 10 slots and 3 waiting, three tasks each start one and a fourth finds the
        // deque empty. Canceled entries are dropped without using a slot.
        backgroundExecutor.execute {
            if (runningURLDownloads.size >= maxConcurrency) return@execute
            val download = urlDownloads.pollFirst() ?: return@execute
            if (download.isCanceled) {
                startNextDownload()
                return@execute
            }
            download.setQueue(this@URLDownloadQueue)
            Log.debug("Starting download for URL: " + download.url)
            download.notifyListenerOnStart()
            // If building or starting the request throws, the listener is told the download failed
            // and it is not counted as running.
            try {
                requestFactory.request(download).start()
                runningURLDownloads.add(download)
            } catch (e: Exception) {
                Log.error(e)
                download.notifyListenerOnDownloadComplete(false, e)
            }
            startNextDownload()
        }
    }

    @Synchronized
    override fun cancelAllDownloads()
    {
        backgroundExecutor.execute {
            // Snapshots are taken and the live collections cleared before any cancel() runs;
            // running downloads are canceled first.
            val urlDownloads = ArrayList(urlDownloads)
            val runningURLDownloads = ArrayList(runningURLDownloads)
            this@URLDownloadQueue.urlDownloads.clear()
            this@URLDownloadQueue.runningURLDownloads.clear()
            for (downloadToCancel in runningURLDownloads) {
                downloadToCancel.cancel()
            }
            for (downloadToCancel in urlDownloads) {
                downloadToCancel.cancel()
            }
        }
    }

    fun cancelDownload(download: URLDownload)
    {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: " + download.url)
            // Removing it from both collections frees a slot whether the download was waiting or
            // running.
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
            startNextDownload()
        }
    }

    override fun onDownloadCompleted(download: URLDownload)
    {
        backgroundExecutor.execute {
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)
    {
        backgroundExecutor.execute {
            // Only waiting downloads with an equal URL are canceled; they stay in the deque and
            // are skipped when pulled, and running ones are left alone.
            for (downloading in ArrayList(urlDownloads)) {
                if (downloading.url == download.url) {
                    downloading.cancel()
                }
            }
            queueDownload(download, true)
        }
    }

    @Synchronized
    override fun queueDownload(download: URLDownload)
    {
        queueDownload(download, false)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritized: Boolean)
    {
        backgroundExecutor.execute {
            download.setQueue(this@URLDownloadQueue)
            // setQueue and reset both run before the download is added, so startNextDownload never
            // sees it half prepared.
            download.reset()
            if (prioritized) urlDownloads.addFirst(download) else urlDownloads.addLast(download)
            startNextDownload()
        }
    }

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)
    {
        // Values below 1 are ignored; a new limit is applied the next time startNextDownload
        // checks it and never stops downloads already running.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        maxConcurrency = maxConcurrentDownloads
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + urlDownloads +
                ", mRunningURLDownloads=" + runningURLDownloads +
                ", mName='" + name + '\''.toString() +
                ", mUrlDownloadFactory=" + urlDownloadFactory +
                ", mMaxConcurrency=" + maxConcurrency +
                '}'.toString()
    }
}
