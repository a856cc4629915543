package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Access entitlements of the user for a number of issues and products.
 * This wrapper class provides only the part of the user's entitlements that we need
 * in order to decide, for each catalog entry, whether the user is entitled to it or not.
 */
internal class IssueAccessEntitlements private constructor(
        val accessToEverything: Boolean = false,
        private val guids: List<String> = emptyList(),
        private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()
) {

    /**
     * Both factories leave unused fields at their defaults: access() never grants everything, and
     * accessToEverything() holds no GUIDs or products.
     */
    companion object {
        fun access(
                guids: List<String>?,
                products: List<IssueProductAccessEntitlement>?
        ) =
                IssueAccessEntitlements(
                        guids = guids ?: emptyList(),
                        products = products?.map {
                            // Keyed by productTag; if two entitlements share a tag, the later one
                            // in the list wins.
                            it.productTag to it
                        }?.toMap() ?: emptyMap()
                )

        fun accessToEverything() = IssueAccessEntitlements(accessToEverything = true)
    }

    /**
     * True for everything-access or a product whose ranges are null; dated ranges never count
     * here, even if they span all issues.
     */
    fun hasAccessToAllOfProduct(productTag: String) =
            accessToEverything ||
            products[productTag]?.hasAccessToAllIssues == true

    /**
     * Any one of the three checks is enough, so their order changes no result, only how soon it
     * returns.
     */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        // First check "access to everything"...
        if (accessToEverything) {
            return true
        }

        // ...then check for access by product entitlement with covering date ranges...
        val productEntitlement = products[catalogEntry.productTag]
        if (productEntitlement?.rangesCoverDate(catalogEntry.publishDate) == true) {
            return true
        }

        // ...last but not least, check whether the user has been directly entitled to the GUID.
        return catalogEntry.guid in guids
    }
}
