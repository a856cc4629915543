/*
 * Single-method lookup from an issue UUID to its MaggioIssue, or null.
 */
package fi.selbenix.editions.internal.catalog

import java.util.UUID

fun interface MaggioIssueByIdProvider {
    fun issue(issueId: UUID): MaggioIssue?
}
