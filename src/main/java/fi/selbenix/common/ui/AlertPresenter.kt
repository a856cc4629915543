/*
 * Shows configured alert dialogs one at a time and stores in shared preferences when each was last
 * shown. presentAlerts takes the first alert and passes a completion that recurses on the rest, so
 * the next alert appears only after the previous one is dismissed or skipped. presentAlert decides
 * whether to show an alert from the app version code, the nag type, the modification time, and a
 * last-shown timestamp stored under a key built from the identifier. For ALWAYS_QUIT alerts, a
 * button press or back press ends the process, so later alerts are never shown.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {

    private fun presentAlert(
        context: Context,
        preferences: SharedPreferences,
        alert: AlertDescription,
        onComplete: () -> Unit
    ) {
        val versionCode = AndroidVersionUtils.packageInfo(context).versionCode

        val maxVersion = alert.maxVersion

        val lastShownKey = "lastshown ${alert.identifier}"
        val lastShown = preferences.getLong(lastShownKey, 0L)

        val now = Date().time

        // An ALWAYS alert comes back once more than 300000 ms (five minutes) have passed since it
        // was last shown. For example, if it was shown at time t, it qualifies again from
        // t+300001.
        val shouldNagOften = alert.nagType == AlertDescription.NagType.ALWAYS && now - lastShown > 5L * 60L * 1000L
        // A ONCE alert passes this check only while it has never been shown.
        val shouldNagOnceOnly = alert.nagType == AlertDescription.NagType.ONCE && lastShown == 0L
        val shouldNagForceQuit = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        // An alert modified after its last showing is shown again whatever its nag type. A null
        // modified time counts as 0 and so never triggers this.
        val shouldReshowNag = (alert.modified?.time ?: 0L) > lastShown

        // The version cap overrides every nag rule: above maxVersion the alert is skipped.
        if (maxVersion != null && versionCode > maxVersion) {
            onComplete()
        } else if (shouldNagOften || shouldNagOnceOnly || shouldNagForceQuit || shouldReshowNag) {
            showAlert(context, alert, onComplete)
            // The timestamp is stored as soon as show() returns, not when the dialog is dismissed.
            preferences.edit().putLong(lastShownKey, now).apply()
        } else {
            onComplete()
        }
    }

    private fun showAlert(
        context: Context,
        alertDescription: AlertDescription,
        onComplete: (() -> Unit)?) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(alertDescription.title)

        val buttonTitles = alertDescription.buttons.map { it.title }.toTypedArray()
        builder.setItems(buttonTitles) { _, i ->
            alertDescription.buttons[i].actionUrl?.let {
                CommonIntentLauncher.openUrl(it.toString(), context)
            }
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete?.invoke()
            }
        }

        builder.setOnCancelListener {
            // back button press
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete?.invoke()
            }
        }

        builder.create().show()
    }

    fun presentAlerts(
        context: Context,
        alerts: List<AlertDescription>,
        preferencesName: String? = null
    ) {
        // An empty list ends the recursion.
        alerts.firstOrNull()?.let { first ->
            val preferences = preferencesName?.let {
                context.getSharedPreferences(it, Context.MODE_PRIVATE)
            } ?: AndroidVersionUtils.legacyPreferences(context)
            presentAlert(context, preferences, first) {
                presentAlerts(context, alerts.drop(1), preferencesName)
            }
        }
    }
}
