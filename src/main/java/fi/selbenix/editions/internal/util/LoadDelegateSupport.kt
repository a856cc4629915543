package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.LibraryIssue
import fi.selbenix.maggio.reader.loading.DataProcessor

/**
 * A [LibraryIssue.LoadDelegate] whose callbacks do nothing, so that users override only the ones
 * they need. Content passes through unprocessed unless [dataProcessorForLibraryIssue] is overridden.
 */
abstract class LoadDelegateSupport : LibraryIssue.LoadDelegate {
    override fun libraryIssueStartedDownload(libraryIssue: LibraryIssue) {}

    override fun libraryIssueResumedDownload(libraryIssue: LibraryIssue) {}

    override fun libraryIssueDownloadProgressed(libraryIssue: LibraryIssue, downloadedBytes: Long, expectedBytes: Long) {}

    override fun libraryIssueFinishedProcessing(libraryIssue: LibraryIssue) {}

    /**
     * The interface allows a null exception, but LibraryIssue always passes one.
     */
    override fun libraryIssueLoadFailed(libraryIssue: LibraryIssue, exception: Exception?) {}

    /**
     * The default passes bytes through unchanged, so content that needs processing needs an
     * override here.
     */
    override fun dataProcessorForLibraryIssue(libraryIssue: LibraryIssue, metadata: Boolean): DataProcessor =
        NoOpDataProcessor

    override fun libraryIssueDownloadCompleted(libraryIssue: LibraryIssue) {}

    override fun libraryIssueReadyForPresentationPreparation(libraryIssue: LibraryIssue) {}
}
