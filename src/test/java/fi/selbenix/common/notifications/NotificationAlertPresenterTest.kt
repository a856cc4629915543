/*
 * Feeds NotificationAlertPresenter.handleNotification a message map and checks what it posts
 * through Robolectric's NotificationManager shadow. A message with a title and body becomes one
 * auto-cancelling notification on the channel named by the given string resource, posted under the
 * hash code of its publisher-item-id. Its content intent opens the given activity class and
 * carries the item id and browser URL as extras. A second call without title or body posts
 * nothing, which the single() check below proves.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import fi.selbenix.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAlertPresenterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun postsTheNotificationWithItsExtras() {
        // The channel id is the value of the given string resource.
        val channelId = app.getString(R.string.richiecommon_device_type)
        manager.createNotificationChannel(NotificationChannel(channelId, "News", NotificationManager.IMPORTANCE_DEFAULT))
        val presenter = NotificationAlertPresenter(app)

        presenter.handleNotification(
            mapOf("title" to "New issue", "body" to "Issue 12 is out", "publisher-item-id" to "issue-12",
                "external-browser-url" to "https://example.com/12"),
            R.string.richiecommon_device_type, android.R.drawable.ic_dialog_info, Activity::class.java,
            NotificationCompat.PRIORITY_HIGH
        )
        // Without a title or body nothing is posted.
        presenter.handleNotification(mapOf("publisher-item-id" to "x"), R.string.richiecommon_device_type,
            android.R.drawable.ic_dialog_info, Activity::class.java, NotificationCompat.PRIORITY_HIGH)

        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE))
        // The body is read from EXTRA_BIG_TEXT, the extra a big text style sets.
        assertEquals("Issue 12 is out", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(channelId, notification.channelId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The notification id is "issue-12".hashCode(), so a later message for the same item posts
        // under the same id and replaces this notification instead of adding another.
        assertEquals(notification, shadowOf(manager).getNotification("issue-12".hashCode()))
        // savedIntent is the Intent that the PendingIntent was built from.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Activity::class.java.name, intent.component!!.className)
        assertEquals("issue-12", intent.getStringExtra(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID))
        assertEquals("https://example.com/12", intent.getStringExtra(NotificationAlertPresenter.KEY_EXTERNAL_BROWSER_URL))
    }
}
