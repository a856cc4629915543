/*
 * Decides whether a product entitlement covers a publish date: a null range list means every issue
 * is covered, and otherwise each inner list is read as a start date at index 0 and an end date at
 * index 1.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.util.Date

data class IssueProductAccessEntitlement(
        val productTag: String,
        val ranges: List<List<Date>>?
) {

    val hasAccessToAllIssues: Boolean
        get() = ranges == null

    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) {
            return true
        }

        if (date == null) {
            Log.warn { "Date is null" }
            return false
        }

        // Millisecond comparison makes both ends inclusive, so a range ending exactly at the given
        // instant still covers it; an empty range list covers nothing.
        return ranges?.any {
            // First date is the start of the range.
            val startDate = it[0]

            // Second date is the end of the range.
            val endDate = it[1]

            val startDateCoversGivenDate = startDate.time <= date.time
            val endDateCoversGivenDate = endDate.time >= date.time

            startDateCoversGivenDate && endDateCoversGivenDate

        } ?: false
    }
}
