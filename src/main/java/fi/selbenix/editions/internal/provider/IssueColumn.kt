package fi.selbenix.editions.internal.provider

/**
 * Columns of an organization catalog's `issues` table, in the order in which the catalog queries
 * select them; [index] is the position of the column in a result row.
 */
internal enum class IssueColumn(val dbName: String) {
    /**
     * Declaration order is the select order. Reordering the entries changes every index, and the
     * queries must match it.
     */
    UUID("uuid"),
    NAME("name"),
    ISSUE_DESCRIPTION("description"),
    PUBLISHED_AT("published_at"),
    PRODUCT_NAME("product_name"),
    ORGANIZATION_TAG("org_tag"),
    PRODUCT_TAG("product_tag"),
    IS_AVAILABLE_FREE("is_available_free"),
    MASTER_COVER_JSON("master_cover"),
    METADATA_VERSION("metadata_version"),
    PACKAGE_VERSION("package_version");

    /**
     * Qualified with the table name, because the inner query joins `issues_ext`, which has a
     * `uuid` column too.
     */
    val innerQueryName: String
        get() = "issues.$dbName AS $dbName"

    val index: Int
        get() = ordinal

    companion object {
        /**
         * Same order as the declarations, so queries built from this list keep every index valid.
         */
        val orderedCases: List<IssueColumn> = entries
    }
}
