package fi.selbenix.editions.internal.entitlements

/**
 * An edition can either have access or no access or an unknown state.
 */
enum class IssueAccess(val stringValue: String) {
    /** Unknown state */
    UNKNOWN(stringValue = "unknown"),
    /** The user has access to the edition */
    HAS_ACCESS(stringValue = "access"),
    /** The user does not have access to the edition */
    NO_ACCESS(stringValue = "no_access")
}
