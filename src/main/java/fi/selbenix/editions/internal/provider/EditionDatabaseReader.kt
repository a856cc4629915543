/*
 * Builds one Edition from the current row of a catalogue cursor. It reads issue columns by fixed
 * index, optionally reads an extension-table column placed after them, and parses the cover JSON.
 * It returns null when the parsed publication date is null.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.text.SimpleDateFormat
import java.util.UUID
import org.json.JSONObject

internal data class EditionDatabaseReader constructor(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean
) {
    fun readEdition(cursor: Cursor): Edition? {
        val uuid = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        val publicationDate = cursor.getString(IssueColumn.PUBLISHED_AT.index).let { dateFormat.parse(it) }
            ?: return null

        val humanReadablePublicationName = cursor.getString(IssueColumn.NAME.index)
        val issueDescription = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val productName = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val organizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        val productTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)
        // The flag may be stored either as a number or as the text "true"
        val availableForFree = if (cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0) {
            true
        } else {
            // A text value such as "TRUE" reads as 0 through getInt, so it reaches this
            // case-insensitive compare; a stored 0 or any other text gives false.
            cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase() == "true"
        }
        val coverImageJson = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)

        val featuredUntilDate = if (issuesExtTableExists) {
            // Extension table columns follow all issue table columns in the joined row
            val index = IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index
            // For example, with 14 issue columns and FEATURED_UNTIL at index 0, the value is read
            // from column 14; a SQL NULL there means no featured-until date.
            if (cursor.isNull(index)) {
                null
            } else {
                cursor.getString(index)
            }
        } else {
            null
        }.let {
            // Only non-null text is parsed, so a missing table or a NULL column leaves
            // featuredUntilDate null.
            if (it == null) {
                null
            } else {
                dateFormat.parse(it)
            }
        }

        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The cover JSON must hold width, height and url; a missing key throws JSONException out
        // of readEdition.
        val coverImage = JSONObject(coverImageJson)
        val coverWidth = coverImage.getInt("width")
        val coverHeight = coverImage.getInt("height")
        val coverUrl = coverImage.getString("url")

        // When the tags differ, the tag argument becomes "org/product", so organization "x" and
        // product "y" give "x/y"; when they are equal it is just the product tag.
        return Edition(
            uuid,
            IntSize(coverWidth, coverHeight),
            humanReadablePublicationName,
            issueDescription,
            publicationDate,
            featuredUntilDate,
            availableForFree,
            if (productTag != organizationTag) {
                "${organizationTag}/${productTag}"
            } else {
                productTag
            },
            productName,
            coverUrl,
            metadataVersion,
            packageVersion
        )
    }
}
