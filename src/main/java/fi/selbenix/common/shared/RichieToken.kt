package fi.selbenix.common.shared

/**
 * An access token as the token providers hand it on.
 */
typealias RichieToken = String
