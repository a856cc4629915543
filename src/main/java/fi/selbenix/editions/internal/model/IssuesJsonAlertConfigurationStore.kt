/*
 * Keeps one AlertConfiguration as JSON in SharedPreferences and decodes it with Gson on each read;
 * a missing entry reads as null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import com.google.gson.Gson

class IssuesJsonAlertConfigurationStore(private val sharedPreferences: SharedPreferences) {

    var alertConfiguration: AlertConfiguration?
        get() {
            val config = sharedPreferences.getString("lastIssuesJsonAlertKey", null) ?: return null
            return Gson().fromJson(config, AlertConfiguration::class.java)
        }
        set(value) {
            // Gson writes a null value as the text null, which reads back as null.
            val config = Gson().toJson(value)
            sharedPreferences.edit().putString("lastIssuesJsonAlertKey", config).apply()
        }
}
