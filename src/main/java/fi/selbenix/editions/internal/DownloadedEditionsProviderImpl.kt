/*
 * Builds the public downloaded-editions list from the on-disk map, keeping only entries ready for
 * presentation and using the current time when an entry has no download date.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.Date

internal class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    override fun downloadedEditions(): List<DownloadedEdition> {
        val map = onDiskEditionsProvider.onDiskEditions

        return map.values
            .filter { it.isReadyToBePreparedForPresentation }
            .map { DownloadedEdition(it.editionId, it.downloadDate ?: Date()) }
    }
}
