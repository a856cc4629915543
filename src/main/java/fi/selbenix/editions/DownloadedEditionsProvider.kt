package fi.selbenix.editions

/**
 * Lists the editions that are fully downloaded and can be opened.
 */
interface DownloadedEditionsProvider {
    /**
     * Editions that are still downloading or processing are not listed.
     */
    fun downloadedEditions(): List<DownloadedEdition>
}
