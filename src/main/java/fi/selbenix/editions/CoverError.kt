/*
 * Lists the failure reasons that cover providers pass to their completion callbacks.
 */
package fi.selbenix.editions

enum class CoverError {
    NO_CACHED_COVER,
    INVALID_BOUNDING_BOX,
    CANCELED
}
