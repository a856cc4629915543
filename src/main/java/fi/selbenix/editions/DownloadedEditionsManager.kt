/*
 * Deletes downloaded editions asynchronously; the bulk call reports each deleted id and then calls
 * completion.
 */
package fi.selbenix.editions

import java.util.UUID

interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)

    fun deleteEdition(editionId: UUID, completion: () -> Unit)
}
