/*
 * Distinguishes issue, alert and unknown notifications; visible only within this module.
 */
package fi.selbenix.editions.internal.model

internal enum class NotificationType {
    ISSUE, ALERT, UNKNOWN
}
