package fi.selbenix.editions.internal.provider

/**
 * Columns of the optional `issues_ext` table; in a result row they follow every [IssueColumn], so
 * a column sits at `IssueColumn.entries.size + index`.
 */
internal enum class IssueExtColumn(val dbName: String) {
    FEATURED_UNTIL("featured_until");

    val innerQueryName: String
        get() = "issues_ext.$dbName AS $dbName"

    /**
     * A relative index: add IssueColumn.entries.size for the row position. For example,
     * FEATURED_UNTIL sits at 11.
     */
    val index: Int
        get() = ordinal

    companion object {
        val orderedCases: List<IssueExtColumn> = entries
    }
}
