/*
 * Gson model of the push setup read from JSON. It covers registration, topics with their texts,
 * and an optional permission prompt; Gson does not enforce the non-null Kotlin types.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import java.net.URL

data class PushNotificationsConfiguration(
    @SerializedName("push_app_id")
    val appId: String,
    @SerializedName("registration_url")
    val registrationUrl: URL,

    @SerializedName("topics_description")
    val topicsDescription: String,
    @SerializedName("topics_title")
    val topicsTitle: String?,
    @SerializedName("topics")
    val topics: List<PushNotificationTopic>,
    @SerializedName("permission_request")
    val permissionRequest: PushNotificationsPermissionRequest?,
)
