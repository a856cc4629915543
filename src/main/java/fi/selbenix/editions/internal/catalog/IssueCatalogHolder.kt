/*
 * Creates the single IssueCatalog once and exposes it for reading; issueCatalog stays null until
 * configure runs.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider

internal object IssueCatalogHolder {
    var issueCatalog: IssueCatalog? = null
        private set

    fun configure(allIssuesLoader: AllIssuesLoader, onDiskEditionsProvider: OnDiskEditionsProvider): IssueCatalog {
        // A second configure call throws IllegalStateException.
        if (issueCatalog != null) {
            error("class has been configured")
        }

        issueCatalog = IssueCatalog(allIssuesLoader, onDiskEditionsProvider)
        return issueCatalog!!
    }
}
