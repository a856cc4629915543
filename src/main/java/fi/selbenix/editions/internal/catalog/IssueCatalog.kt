/*
 * Keeps the most recently loaded issues in memory, indexed by UUID and by product tag, and merges
 * in on-disk download state each time an issue is read. updateIssues reloads from AllIssuesLoader,
 * refreshes OnDiskEditionsProvider, reports success to the optional completion and then tells
 * listeners the catalog changed. Partial on-disk updates reach listeners as
 * onIssuesInformationUpdated without a reload. Until the first successful load, every query
 * returns null or an empty result.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

internal class IssueCatalog(
    private val allIssuesLoader: AllIssuesLoader,
    val onDiskEditionsProvider: OnDiskEditionsProvider
) : MaggioIssueByIdProvider {
    /**
     * Null until the first successful load; a failed load leaves the previous list and both
     * indexes in place.
     */
    private var loadedIssues: List<MaggioIssue>? = null
    private var issues: MutableMap<UUID, MaggioIssue> = mutableMapOf()
    private var issuesByProduct: MutableMap<String, Array<UUID>> = mutableMapOf()

    private var listeners: MutableSet<Listener> = mutableSetOf()

    private val disposeBag = CompositeDisposable()

    /**
     * Each partial on-disk update is forwarded to listeners; the subscription is held in
     * disposeBag.
     */
    init {
        onDiskEditionsProvider.partialUpdateObservable
            .subscribeBy(
                onNext = {
                    notifyListenersIssuesInformationUpdated()
                }
            ).disposeIn(disposeBag)
    }

    /**
     * Mutates the given issue in place and returns that same object, so stored issues carry the
     * latest on-disk flags after any read.
     */
    private fun decorateIssueWithOnDiskData(issue: MaggioIssue): MaggioIssue {
        val onDiskData = onDiskEditionsProvider.onDiskEditions[issue.uuid]
        if (onDiskData == null) {
            issue.isOnDisk = false
            issue.isReadyToBePreparedForPresentation = false
            issue.downloadDate = null
            return issue
        }
        issue.isOnDisk = true
        issue.isReadyToBePreparedForPresentation = onDiskData.isReadyToBePreparedForPresentation
        issue.downloadDate = onDiskData.downloadDate
        return issue
    }

    internal fun notifyListenersCatalogUpdated() {
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        listeners.toList().forEach { it.onCatalogUpdated() }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toList().forEach { it.onIssuesInformationUpdated() }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun allIssueUuids(): Array<UUID> = allIssues().map { it.uuid }.toTypedArray()

    fun allIssues(): List<MaggioIssue> = loadedIssues?.map { decorateIssueWithOnDiskData(it) } ?: listOf()

    /**
     * Reads the raw list without on-disk decoration; tags come out in first-appearance order.
     */
    fun allProductTags(): List<String> = (loadedIssues ?: listOf()).map { it.productTag }.distinct()

    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> =
        loadedIssues?.filter(predicate)?.map { decorateIssueWithOnDiskData(it) }?.toTypedArray() ?: arrayOf()

    override fun issue(issueId: UUID): MaggioIssue? {
        val issue = issues[issueId] ?: return null
        return decorateIssueWithOnDiskData(issue)
    }

    fun issuesForProduct(productTag: String) = issuesByProduct[productTag] ?: arrayOf()

    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        // sortedByDescending is stable, so among issues with equal publishDate the one earliest in
        // the loaded list wins.
        val issue = loadedIssues?.filter { it.productTag == productTag }
            ?.sortedByDescending { it.publishDate }
            ?.firstOrNull() ?: return null

        return decorateIssueWithOnDiskData(issue)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun updateIssues() = updateIssues(null)

    fun updateIssues(completion: ((Boolean) -> Unit)?) {
        Assertions.assertMainThread()

        allIssuesLoader.loadIssues { newIssues, exception ->
            if (exception == null) {
                loadedIssues = newIssues
                issues.clear()
                issuesByProduct.clear()
                loadedIssues?.forEach {
                    issues[it.uuid] = it
                }
                // Example: loading A (tag x), B (tag y) and C (tag x) gives x → [A, C] and y →
                // [B], in loader order.
                allProductTags().forEach {
                    issuesByProduct[it] = loadedIssues?.filter { issue -> issue.productTag == it }
                        ?.map { it.uuid }
                        ?.toTypedArray() ?: arrayOf()
                }
            }
            // Runs whether or not the load failed, so in both cases completion and listeners are
            // reached after the on-disk refresh.
            onDiskEditionsProvider.refresh {
                completion?.invoke(exception == null)
                notifyListenersCatalogUpdated()
            }
        }
    }

    interface Listener {
        fun onCatalogUpdated()

        fun onIssuesInformationUpdated()
    }
}
