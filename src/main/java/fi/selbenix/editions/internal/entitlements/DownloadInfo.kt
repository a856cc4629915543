package fi.selbenix.editions.internal.entitlements

import java.net.URL

/**
 * The [URL]s and decryption data needed to download an edition's content.
 *
 * @param metadataVersion metadata version of the content.
 * @param archiveVersion archive version of the content.
 */
internal data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?
)
