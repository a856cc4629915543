package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import java.util.UUID

/**
 * Copies only the download-relevant fields; the keys match the column names listed in
 * MaggioIssue's companion, except the two version keys which have no constant there.
 */
fun downloadValuesFromMaggioIssue(issue: MaggioIssue): ContentValues {
    val values = ContentValues()
    values.put("package_version", issue.packageVersion)
    values.put("metadata_version", issue.metadataVersion)
    values.put("name", issue.name)
    values.put("product_name", issue.productName)
    values.put("guid", issue.guid)
    values.put("is_available_free", issue.isAvailableFree)
    values.put("product_tag", issue.productTag)
    values.put("product", issue.product)
    values.put("organization_tag", issue.organizationTag)
    return values
}

// Returns null when there is no catalog or the catalog has no issue with this UUID.
fun downloadValuesFromUUID(uuid: UUID): ContentValues? {
    val issue = IssueCatalogHolder.issueCatalog?.issue(uuid) ?: return null
    return downloadValuesFromMaggioIssue(issue)
}
