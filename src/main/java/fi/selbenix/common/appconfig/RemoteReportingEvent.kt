/*
 * Immutable value for one remote reporting event: its service, message and optional context.
 */
package fi.selbenix.common.appconfig

data class RemoteReportingEvent(val service: String, val message: String, val context: Any?)
