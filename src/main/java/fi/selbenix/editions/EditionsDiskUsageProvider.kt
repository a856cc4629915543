/*
 * Reports disk usage through callbacks, either for one downloaded edition or as a total in bytes.
 */
package fi.selbenix.editions

import java.util.UUID

interface EditionsDiskUsageProvider {
    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (diskUsage: Long) -> Unit)

    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (diskUsage: Long) -> Unit)
}
