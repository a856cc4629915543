/*
 * Posts a system notification from push data. The map is first parsed into a
 * NotificationAlertDescription, and invalid data is dropped quietly. The notification uses the
 * caller's channel, icon and priority, plus the default notification sound. Tapping it opens
 * activityClass in a fresh task, with the item id and browser URL added as extras when present.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.selbenix.common.utils.AndroidVersionUtils

class NotificationAlertPresenter(private val context: Context) : PushNotificationDataHandler {

    companion object {
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }

    override fun handleNotification(
        data: Map<String, String>,
        notificationChannelResourceId: Int,
        smallIconResourceId: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int
    ) {
        val description = NotificationAlertDescription.create(data) ?: return

        // The channel id is the text of the given string resource, not the resource number itself.
        val builder = NotificationCompat.Builder(context, context.getString(notificationChannelResourceId))
        builder.setSmallIcon(smallIconResourceId)
        builder.setContentTitle(description.title)
        builder.priority = notificationPriority
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        // The body is used both as the collapsed text and as the expanded BigTextStyle text;
        // without a body only the title shows.
        if (description.body != null) {
            builder.setContentText(description.body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val intent = Intent(context, activityClass)
        // NEW_TASK is needed when starting an activity from a non-activity context, and CLEAR_TASK
        // removes that task's existing activities first.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        if (description.publisherItemId != null) {
            intent.putExtra(KEY_PUBLISHER_ITEM_ID, description.publisherItemId)
        }
        if (description.externalBrowserUrl != null) {
            intent.putExtra(KEY_EXTERNAL_BROWSER_URL, description.externalBrowserUrl)
        }

        // A time-based request code keeps each PendingIntent distinct, so a newer alert's extras
        // do not overwrite an older one's; toInt keeps only the low 32 bits of the milliseconds.
        val pendingIntent = PendingIntent.getActivity(context,
            System.currentTimeMillis().toInt(), intent, AndroidVersionUtils.immutableFlag())
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with an id already on screen replaces that notification.
        notificationManager.notify(description.notificationIdentifier, builder.build())
    }
}
