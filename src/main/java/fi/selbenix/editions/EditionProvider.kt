package fi.selbenix.editions

import java.util.Date
import java.util.UUID

/**
 * Null arguments in editions leave that filter or the page size unset.
 */
interface EditionProvider {

    /**
     * @param productTags Fetches editions for the defined tags.
     * @param startDate Start of the date range.
     * @param endDate End of the date range.
     * @param pageSize Number of editions to return per page.
     *
     * Fetches a set of editions for given range. See productTags, startDate, endDate and pageSize.
     */

    fun editions(
        productTags: List<String>? = null,
        startDate: Date? = null,
        endDate: Date? = null,
        pageSize: Int? = null
    ): Paginator

    /**
     * @param id Edition id
     *
     * Fetches one edition by id.
     */
    fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * @param productTags optional list of productTags (organization/product) to filter the results
     */
    fun editionCounts(productTags: List<String>? = null, callback: (organizationEditionCounts: Map<String, Map<String, Int>>) -> Unit)
}
