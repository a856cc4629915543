/*
 * Helpers that merge collections into an insertion-ordered set, and that collect every scope other
 * than null or NONE into a ScopeSet.
 */
package app.util

import collection.ScopeSet
import scope.Scope

fun <T> mergeCollections(target: Collection<T>?, additions: Collection<T>): Collection<T>? {
    return when {
        additions.isEmpty() -> target // Nothing to merge.
        target == null -> additions // Nothing to merge into.
        // An existing LinkedHashSet is mutated and returned; any other collection is copied first.
        target is LinkedHashSet<T> -> target.apply { addAll(additions) }
        else -> LinkedHashSet(target).apply { addAll(additions) }
    }
}

fun filterActiveScopes(scopes: Iterable<Scope?>): ScopeSet {
    val result = ScopeSet()
    for (scope in scopes) {
        if (scope != null && scope !== Scope.ScopeConstants.NONE) {
            result.add(scope)
        }
    }
    return result
}
