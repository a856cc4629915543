@file:JvmName("EditionProviderKt")

package fi.selbenix.editions

import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps the callback API; the callback must run exactly once, or the coroutine hangs or crashes on
 * a second resume.
 */
suspend fun EditionProvider.editionAsync(id: UUID): Edition? {
    return suspendCoroutine { continuation ->
        edition(id) {
            continuation.resume(it)
        }
    }
}

/**
 * Retrieves the number of available editions per product.
 * @param productTags optional specify product tag for which editions count is requested for.
 * @return Map where the keys are organization identifiers.
 * The values are maps where the key is product name and the values are edition counts of that product.
 */
suspend fun EditionProvider.editionCountsAsync(productTags: List<String>? = null): Map<String, Map<String, Int>> {
    // Resumes with whatever map editionCounts delivers, including an empty one.
    return suspendCoroutine { continuation ->
        editionCounts(productTags) {
            continuation.resume(it)
        }
    }
}

/**
 * resumeWith passes the Result on, so a failed page is rethrown to the caller.
 */
suspend fun Paginator.nextAsync(): Page {
    return suspendCoroutine { continuation ->
        next {
            continuation.resumeWith(it)
        }
    }
}
