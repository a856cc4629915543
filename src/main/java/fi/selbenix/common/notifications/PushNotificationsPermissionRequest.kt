/*
 * Gson model of a permission prompt's title and message text.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

data class PushNotificationsPermissionRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("message")
    val message: String,
)
