/*
 * Gson model of an alert with a title, buttons, an optional identifier, version cap and
 * modification date. The nag type arrives as a raw string and becomes a NagType through fromString
 * each time nagType is read, with unknown or missing values falling back to ONCE.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Log

import java.net.URL
import java.util.Date

data class AlertDescription(
    @SerializedName("title")
    val title: String,

    @SerializedName("buttons")
    val buttons: List<Button>,

    @SerializedName("identifier")
    val identifier: String?,

    @SerializedName("max_version")
    val maxVersion: Int?,

    @SerializedName("nag_type")
    private val _nagType: String,

    @SerializedName("modified")
    val modified: Date?
) {

    val nagType: NagType
        get() {
            // Gson fills fields reflectively, so a JSON object without nag_type can leave this
            // null despite its declared type; that case maps to ONCE.
            val raw: String? = _nagType
            return if (raw == null) NagType.ONCE else NagType.fromString(raw)
        }

    data class Button(
        @SerializedName("title")
        val title: String,

        @SerializedName("actionURL")
        val actionUrl: URL?
    )

    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {

            fun fromString(string: String): NagType {
                return when (string) {
                    "once" -> ONCE
                    "always_quit" -> ALWAYS_QUIT
                    "always" -> ALWAYS
                    else -> {
                        Log.warn { "unknown nag type: $string" }
                        ONCE
                    }
                }
            }
        }
    }
}
