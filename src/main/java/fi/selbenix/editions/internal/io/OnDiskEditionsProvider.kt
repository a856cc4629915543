package fi.selbenix.editions.internal.io

import android.content.Context
import androidx.annotation.VisibleForTesting
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

internal class OnDiskEditionsProvider(
    private val context: Context,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
) {

    private val backgroundExecutorDispatcher = backgroundExecutor.asCoroutineDispatcher()
    private val mainExecutorDispatcher = mainExecutor.asCoroutineDispatcher()

    /** Class holding an edition and whether it is ready to be prepared */
    data class OnDiskData(
        val editionId: UUID,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?,
    )

    // State flow holding all on disk editions, empty until the first refresh.
    // The state flow is published on the main thread.
    private val onDiskEditionsMutableStateFlow: MutableStateFlow<List<OnDiskData>> = MutableStateFlow(emptyList())
    val onDiskEditionFlow = onDiskEditionsMutableStateFlow.asStateFlow()

    /** A map of all on disk editions */
    @VisibleForTesting
    var mutableOnDiskEditions: MutableMap<UUID, OnDiskData> = mutableMapOf()
    /**
     * Returns a copy, so callers cannot change the map that is later published.
     */
    val onDiskEditions: Map<UUID, OnDiskData>
        get() = mutableOnDiskEditions.toMap()

    /** A publish subject notified whenever a single issue is updated with on disk state */
    private val partialUpdateSubject: PublishSubject<Unit> = PublishSubject.create()
    val partialUpdateObservable: Observable<Unit>
        get() = partialUpdateSubject

    /**
     * Returns the GUIDs of all issues that exists on disk
     * @param issuesDir path to the issues folder
     * @return A list of GUIDs
     */
    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        return if (issuesDir != null && issuesDir.exists()) {
            // listFiles returns null when the directory cannot be read; that case gives an empty
            // list, as does a missing directory.
            issuesDir.listFiles()?.filter { file -> file.isDirectory }?.map { dir -> dir.name } ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * Updates the on disk issues state flow with the on disks editions
     */
    @VisibleForTesting
    fun publishOnDiskEditions() {
        // Publishes copies of the entries each time, so the state flow emits even when only fields
        // inside an entry changed.
        onDiskEditionsMutableStateFlow.value = mutableOnDiskEditions.values.map { it.copy() }
    }

    /**
     * Returns all GUIDs for an issue ready to be prepared for presentation
     * @param issuesDir path to the issues folder
     * @return A list of GUIDs
     */
    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        return if (issuesDir != null && issuesDir.exists()) {
            // An issue counts as ready only when its directory holds a file or folder named
            // readyToBePreparedForPresentation.
            issuesDir.listFiles()?.filter { file ->
                file.isDirectory && File(
                    file,
                    "readyToBePreparedForPresentation"
                ).exists()
            }?.map { dir -> dir.name } ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * Read all getIssues to memory
     */
    private suspend fun refreshIssues() {
        withOuterScopeContext(backgroundExecutorDispatcher) {
            val issuesDir = DataStorage.issuesCacheDir(context, storageLocationProvider())

            // Parse all GUIDs to UUID and create a map
            val issueGuids = onDiskIssueGuids(issuesDir)
            // A directory whose name is not a UUID is deleted and reported, then dropped from the
            // result, so it never reaches the map or the state flow.
            val issueUUIDs: List<Pair<String, UUID>> = issueGuids.mapNotNull { guid ->
                try {
                    guid to UUID.fromString(guid)
                } catch (e: Exception) {
                    val issueDir = File(issuesDir, guid)
                    val numFilesInDirectory = issueDir.listFiles()?.size ?: 0
                    val deleteStatus = Helpers.deleteDirectory(issueDir)

                    RichieErrorReporting.sendErrorReport(
                        "Invalid UUID in issues directory",
                        "Context",
                        mapOf(
                            "Issues dir" to (issuesDir?.absolutePath ?: "null"),
                            "Issue id" to guid,
                            "Number of files/dirs in folder" to numFilesInDirectory.toString(),
                            "Issue dir" to issueDir.absolutePath,
                            "Folder deleted successfully" to deleteStatus.toString()
                        )
                    )
                    null
                }
            }

            // Find all issues ready to be prepared for presentation
            val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(issuesDir)

            // Map issue UUIDs to on disk issue ready to be prepared for presentation
            val onDiskIssuesList = issueUUIDs.map {
                // Matching is done on the raw directory name, so the marker check uses the same
                // string that was parsed into the UUID.
                val isReadyToBePreparedForPresentation = readyToBePreparedForPresentationGuids.contains(it.first)
                // lastModified returns 0 when the directory cannot be read, which gives a date at
                // the epoch rather than null.
                val lastModified = File(issuesDir, it.first).lastModified()
                val downloadDate = Date(lastModified)
                it.second to OnDiskData(it.second, isReadyToBePreparedForPresentation, downloadDate)
            }.toMap()

            // The map is replaced and published on the main executor, the same thread that
            // updateOnDiskStateForIssue asserts, so both writers touch the map from one thread.
            withOuterScopeContext(mainExecutorDispatcher) {
                // State flow must be published on same thread to avoid
                // synchronization issues.
                mutableOnDiskEditions = onDiskIssuesList.toMutableMap()
                publishOnDiskEditions()
            }
        }
    }

    /** Refresh on disk state for all folios */
    suspend fun refresh() {
        withContext(backgroundExecutorDispatcher) {
            refreshIssues()
        }
    }

    /** Refresh on disk state for all folios */
    fun refresh(completion: () -> Unit) {
        // Runs on the main scope and calls completion on it after the refresh has published its
        // result.
        Scopes.main.launch {
            refreshIssues()
            completion()
        }
    }

    /**
     * Update on disk state for a single issue
     * @param issueId The GUID for the given issue/edition
     * @param isOnDisk Set to true if an issue exists on disk
     * @param isReadyToBePreparedForPresentation Set to true if an issue is ready to be prepared for presentation
     * @param downloadDate A nullable date available only when content exists
     */
    fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        // The map is not synchronized; callers off the main thread fail this assertion instead of
        // racing refreshIssues.
        Assertions.assertMainThread()

        if (isOnDisk) {
            // For a new entry the given values are used as is; the apply block then writes the
            // same values back, which changes nothing.
            mutableOnDiskEditions.getOrPut(issueId) { OnDiskData(issueId, isReadyToBePreparedForPresentation, downloadDate) }
                .apply {
                    // An existing date is kept when a non-null one arrives, so the first recorded
                    // download date wins; a null date always clears it.
                    if (this.downloadDate == null && downloadDate != null) {
                        // Only if the previous downloadDate was previously null, allow the new associated
                        // date to be set.
                        this.downloadDate = downloadDate
                    } else if (downloadDate == null) {
                        // If the downloadDate is null, that means that we will always allow to overwrite it,
                        // so it will be possible to set it to null.
                        this.downloadDate = downloadDate
                    }
                    this.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
                }
        } else {
            mutableOnDiskEditions.remove(issueId)
        }

        // Subscribers get no payload; they must read onDiskEditions or the state flow to learn
        // what changed.
        partialUpdateSubject.onNext(Unit)
        publishOnDiskEditions()
    }
}
