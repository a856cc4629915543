package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.UUID

internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
) {
    /**
     * Maps each on-disk edition id to its database entry at scan time, with null when the database
     * has no such edition.
     */
    var onDiskEditions = mapOf<UUID, Edition?>()

    init {
        editionsDatabaseListProvider.updateFlow
            .onEach { checkUpdates() }
            .launchIn(Scopes.main)
        onDiskEditionsProvider.onDiskEditionFlow
            .onEach { getOnDiskEditions(it) }
            .launchIn(Scopes.main)
    }

    /**
     Check editions which are on the disk, and as well in the database.
     If those which have changed versions they should be downloaded automatically.
     If edition was removed, it shouldn't be downloaded.
     */
    private suspend fun checkUpdates() {
        val onDiskUpdatedEditions = mutableMapOf<UUID, Edition?>()
        onDiskEditions.keys.forEach {
            onDiskUpdatedEditions[it] = editionsDatabaseListProvider.edition(it)
        }
        // Editions on disk that no longer resolve in the updated database are deleted and not
        // downloaded again.
        val editionsToRemove = onDiskUpdatedEditions.filter { it.value == null }.keys
        val onDiskUpdatedPackageEditions =
            onDiskEditions.filter {
                // Compares the stored value with a fresh database lookup; an edition that the
                // lookup no longer finds is only removed (above).
                it.value != null && onDiskUpdatedEditions[it.key]?.let { version ->
                    it.value?.packageVersion != version.packageVersion
                } ?: false
            }.keys.mapNotNull { onDiskUpdatedEditions[it] }
        // An edition whose package and metadata versions both changed is only in the first list,
        // so it is deleted and downloaded once.
        val onDiskUpdatedMetadataEditions =
            onDiskEditions.filter {
                it.value != null && onDiskUpdatedEditions[it.key]?.let { version ->
                    it.value?.metadataVersion != version.metadataVersion
                } ?: false
            }.keys.mapNotNull { onDiskUpdatedEditions[it] }.filterNot { it in onDiskUpdatedPackageEditions }

        editionsToRemove.forEach { downloadedEditionsManager.deleteEdition(it) }
        onDiskUpdatedPackageEditions.forEach {
            val editionId = it.id
            downloadedEditionsManager.deleteEdition(editionId)
            // A failed download is only logged, so one failure doesn't stop the remaining
            // editions; the deletion above has already happened.
            try {
                editionPresenter.downloadEdition(it)
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }

        onDiskUpdatedMetadataEditions.forEach {
            val editionId = it.id
            downloadedEditionsManager.deleteEdition(editionId)
            try {
                editionPresenter.downloadEdition(it)
            } catch (e: Throwable) {
                Log.warn(e)
            }
        }
    }

    private suspend fun getOnDiskEditions(onDiskData: List<OnDiskEditionsProvider.OnDiskData>) {
        val updatedOnDiskEditions = mutableMapOf<UUID, Edition?>()

        onDiskData.forEach {
            updatedOnDiskEditions[it.editionId] = editionsDatabaseListProvider.edition(it.editionId)
        }
        // Replaced as a whole rather than merged, so ids no longer on disk drop out.
        onDiskEditions = updatedOnDiskEditions
    }
}
