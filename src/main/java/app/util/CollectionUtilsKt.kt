package app.util

import collection.ScopeSet
import scope.Scope

/**
 * Returns the first collection unchanged when the second is empty, so null stays null; a
 * LinkedHashSet first argument is mutated in place.
 */
fun <T> mergeCollections(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
    return when {
        collection.isEmpty() -> collection1 // Nothing to merge.
        collection1 == null -> collection // Nothing to merge into.
        collection1 is LinkedHashSet<T> -> collection1.apply { addAll(collection) }
        else -> LinkedHashSet(collection1).apply { addAll(collection) }
    }
}

fun filterActiveScopes(scopes: Iterable<Scope?>): ScopeSet {
    val result = ScopeSet()
    for (scope in scopes) {
        // Skips nulls and the NONE constant, compared by identity rather than equality.
        if (scope != null && scope !== Scope.ScopeConstants.NONE) {
            result.add(scope)
        }
    }
    return result
}
