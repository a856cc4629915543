package fi.selbenix.common.notifications

/**
 * Names the keys of remote notification data that a handler reads.
 */
interface PushNotificationDataHandlerDataKeyProvider {
    /**
     * The exact key strings that the handler reads from the notification data.
     */
    val dataKeys: List<String>
}
