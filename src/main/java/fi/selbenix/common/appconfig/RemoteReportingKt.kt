@file:JvmName("RemoteReportingKt")

package fi.selbenix.common.appconfig

/**
 * Calculate whether [configs] consider event of [service] with [message] and [context]
 * to be allowed
 */
fun shouldAcceptRemoteReportingEvent(
    configs: Collection<RemoteReporting>,
    service: String,
    message: String,
    context: Any?,
): Boolean = shouldAcceptRemoteReportingEvent(configs, RemoteReportingEvent(service, message, context))

fun shouldAcceptRemoteReportingEvent(configs: Collection<RemoteReporting>, event: RemoteReportingEvent): Boolean {
    // The first config whose action is non-null decides, so the order of configs sets precedence.
    val action = configs.firstNotNullOfOrNull { it.action(event) }

    return when (action) {
        is RemoteReporting.Action.Enable -> true
        is RemoteReporting.Action.Disable -> false
        // No config matched, so the event is accepted; only an explicit Disable blocks it.
        null -> true // if matcher didn't match, default to enabled (in other words, block only if explicit)
    }
}
