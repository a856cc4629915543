/*
 * Records which edition was downloaded, by its UUID, and when.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

data class DownloadedEdition(
    val id: UUID,
    val downloadedDate: Date
)
