/*
 * Exposes a downloaded or remote catalog issue as a CatalogEntry by reading almost every property
 * straight from the wrapped RemoteIssue on each access. Only isOnDisk,
 * isReadyToBePreparedForPresentation and downloadDate are held here as mutable local state, so
 * updating them never touches the remote data. The purchase-related getters all derive from the
 * optional iapProducts block, and containsIapProducts combines three of them. The publish date is
 * the one value computed eagerly, at construction time.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.model.RemoteIssue
import java.text.ParseException
import java.util.Date
import java.util.UUID

class MaggioIssue @Throws(ParseException::class) internal constructor(
    private val remoteIssue: RemoteIssue,
    override var isOnDisk: Boolean,
    override var isReadyToBePreparedForPresentation: Boolean,
    override var downloadDate: Date?
) : CatalogEntry {

    override val coverImageUrl: String?
        get() = remoteIssue.coverImageUrl

    override val coverImageSize
        get() = remoteIssue.coverImageSize

    override val product: String?
        get() = remoteIssue.product

    override val organizationTag: String?
        get() = remoteIssue.organizationTag

    /**
     * Raw published string from the remote data, whereas publishDate below is the parsed form of
     * the same value.
     */
    override val publishDateString: String
        get() = remoteIssue.publishedAt

    override val singleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.singleProductIdentifier

    override val bundleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.bundleProduct

    /**
     * True when any of the three identifiers is non-null; an empty subscription list still yields
     * a non-null empty array, so it alone makes this true.
     */
    override val containsIapProducts
        get() = singleProductIdentifier != null ||
            bundleProductIdentifier != null ||
            subscriptionProductIdentifiers != null

    override val purchasesDescription: String?
        get() = remoteIssue.iapProducts?.purchasesDescription

    override val description: String?
        get() = remoteIssue.description

    override val subscriptionProductIdentifiers: Array<String>?
        get() {
            // Null when iapProducts or its subscription list is null; a list of two products gives
            // a two-element array of their identifiers.
            return remoteIssue.iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray()
        }

    /**
     * The UUID for this issue.
     */
    override val uuid: UUID
        get() = remoteIssue.uuid

    override val guid: String
        get() = remoteIssue.guid

    override val name: String
        get() = remoteIssue.name

    val metadataVersion: Int
        get() = remoteIssue.metadataVersion

    val packageVersion: Int
        get() = remoteIssue.packageVersion

    override val productTag: String
        get() = remoteIssue.productTag

    override val productName: String
        get() = remoteIssue.productName

    /**
     * A date indicating when this issue was published.
     */
    // Parsed once at construction; falls back to the current time when parsing yields null.
    private val _publishDate: Date = DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt)
        ?: Date()

    /**
     * Returns the value parsed at construction rather than reparsing publishedAt on each read.
     */
    override val publishDate: Date
        get() = _publishDate

    val variant: RemoteIssue.Variant
        get() = remoteIssue.variant

    override val isAvailableFree: Boolean
        get() = remoteIssue.isAvailableFree

    /**
     * String keys, none of which is read by this class's own code.
     */
    companion object {
        const val DESCRIPTION = "description"
        const val GUID = "guid"
        const val NAME = "name"
        const val PRODUCT_NAME = "product_name"
        const val IS_AVAILABLE_FREE = "is_available_free"
        const val PRODUCT_TAG = "product_tag"
        const val PRODUCT = "product"
        const val ORGANIZATION_TAG = "organization_tag"
        const val COVER_IMAGE_URL = "cover_image_url"
        const val COVER_IMAGE_SIZE = "cover_image_size"
        const val PURCHASES_DESCRIPTION = "purchases_description"
        const val SINGLE_PRODUCT_ID = "single_product_id"
        const val BUNDLE_PRODUCT_ID = "bundle_product"
        const val SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids"
    }
}
