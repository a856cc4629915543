/*
 * Runs the action when an internet connection is available; otherwise shows a long toast and runs
 * the fallback. A null context skips the check and runs the action.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(context: Context?, @StringRes fallBackMessageId: Int = R.string.ui_richie_no_internet_connection, run: () -> Unit, runElse: () -> Unit) {
    when {
        context == null -> run()
        NetworkStateProvider.isInternetConnectionAvailable(context) -> run()
        else -> {
            Toast.makeText(context, fallBackMessageId, Toast.LENGTH_LONG).show()
            runElse()
        }
    }
}
