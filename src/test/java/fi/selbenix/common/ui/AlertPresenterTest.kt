/*
 * Checks which configured alerts AlertPresenter shows, and how often it shows them, using
 * Robolectric's dialog shadows. present() takes the dialogs one at a time. After each idle of the
 * main looper it records the title of the latest dialog, resets the shadow so the next dialog can
 * be told apart, and clicks the first item to answer it. It stops when no new dialog has appeared.
 * Every call uses the same "alerts" key, so a second present() sees what the first one recorded.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.os.Looper
import com.google.gson.Gson
import fi.selbenix.common.appconfig.AlertDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AlertPresenterTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun alert(id: String, nagType: String, maxVersion: Int? = null) =
        AlertDescription("Alert $id", listOf(AlertDescription.Button("OK", null)), id, maxVersion, nagType, null)

    /** Presents the alerts and answers each shown one with its first button; the titles shown. */
    private fun present(vararg alerts: AlertDescription): List<String> {
        val shown = mutableListOf<String>()
        // Drops any dialog left over from an earlier call, so the first check in the loop sees
        // only dialogs from this presentation.
        ShadowAlertDialog.reset()
        AlertPresenter.presentAlerts(app, alerts.toList(), "alerts")
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: break
            shown += shadowOf(dialog).title.toString()
            // Resets before the click, so that if the click brings up a dialog, it is the only one
            // seen in the next round.
            ShadowAlertDialog.reset()
            shadowOf(dialog).clickOnItem(0)
        }
        return shown
    }

    @Test
    fun presentsTheConfiguredAlertsInTurn() {
        val once = alert("once", "once")
        val always = alert("always", "always")
        // With maxVersion of -1, the first assertion expects this alert to be left out.
        val outdated = alert("old", "always", maxVersion = -1)

        assertEquals(listOf("Alert once", "Alert always"), present(once, outdated, always))
        // A "once" alert is not shown again; an "always" one waits five minutes before nagging again.
        assertEquals(emptyList<String>(), present(once, always))
        assertNull(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
    }

    @Test
    fun anAlertWithoutNagTypeIsShownOnce() {
        // This JSON has no nagType, maxVersion or button action. The first assertion expects the
        // parsed nagType to read as ONCE anyway.
        val alert = Gson().fromJson(
            """{"title": "Alert plain", "buttons": [{"title": "OK"}], "identifier": "plain"}""",
            AlertDescription::class.java
        )

        assertEquals(AlertDescription.NagType.ONCE, alert.nagType)
        assertEquals(listOf("Alert plain"), present(alert))
        assertEquals(emptyList<String>(), present(alert))
    }
}
