/*
 * Supplies URLDownloadQueue's default factory, which builds a URLDownload that writes to a given
 * file or keeps the download in memory.
 */
@file:JvmName("URLDownloadQueueKt")

package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL

internal fun defaultUrlDownloadFactory(): UrlDownloadFactory =
    object : UrlDownloadFactory {
        override fun downloadToFile(url: URL, destinationFile: File): URLDownload =
            URLDownload(url, destinationFile)

        override fun downloadToMemory(url: URL): URLDownload =
            URLDownload(url)
    }
