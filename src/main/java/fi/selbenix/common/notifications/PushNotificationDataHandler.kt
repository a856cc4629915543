package fi.selbenix.common.notifications

import android.app.Activity
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Turns remote notification data into a visible alert.
 */
interface PushNotificationDataHandler {

    /**
     * Can be called when receiving remote notifications.
     *
     * @param data: The data dictionary
     * @param notificationChannelResourceId Resource id of the notification channel string
     * @param smallIconResourceId Resource id of the notification icon
     */
    fun handleNotification(
        data: Map<String, String>,
        @StringRes notificationChannelResourceId: Int,
        @DrawableRes smallIconResourceId: Int,
        activityClass: Class<out Activity>,
        notificationPriority: Int
    )
}
