/*
 * Turns a push data map into an alert description. The title, body, item id and browser URL come
 * from fixed keys. The init check throws when both title and body are missing, and create logs
 * that and returns null.
 */
package fi.selbenix.common.notifications

import fi.selbenix.common.Log

internal class NotificationAlertDescription private constructor(data: Map<String, String>) {

    companion object : PushNotificationDataHandlerDataKeyProvider {
        fun create(data: Map<String, String>): NotificationAlertDescription? {
            return try {
                NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }

        override val dataKeys = listOf("title", "body", "publisher-item-id", "external-browser-url")
    }

    val title: String? = data["title"]
    val body: String? = data["body"]
    val publisherItemId: String? = data["publisher-item-id"]
    val externalBrowserUrl: String? = data["external-browser-url"]

    init {
        check(this.title != null || this.body != null)
    }

    /**
     * The item id's hash wins, else the title's, else 0, so two alerts with the same item id share
     * one notification slot.
     */
    val notificationIdentifier: Int
        get() = if (publisherItemId != null) {
            publisherItemId.hashCode()
        } else {
            title?.hashCode() ?: 0
        }

}
