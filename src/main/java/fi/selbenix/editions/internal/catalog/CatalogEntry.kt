/*
 * One catalog issue: read-only catalog fields plus three mutable properties for its local state,
 * namely whether it is stored on disk, whether it is ready to be prepared for presentation, and
 * when it was downloaded (null until then).
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * One issue of the catalog together with its local (on-disk) state.
 */
interface CatalogEntry {
    var isOnDisk: Boolean
    var isReadyToBePreparedForPresentation: Boolean
    var downloadDate: Date?

    val coverImageUrl: String?
    val coverImageSize: IntSize?
    val product: String?
    val organizationTag: String?
    val publishDateString: String
    val singleProductIdentifier: String?
    val bundleProductIdentifier: String?
    val containsIapProducts: Boolean
    val purchasesDescription: String?
    val description: String?
    val subscriptionProductIdentifiers: Array<String>?
    val uuid: UUID
    val guid: String
    val name: String
    val productTag: String
    val productName: String
    val publishDate: Date
    val isAvailableFree: Boolean
}
