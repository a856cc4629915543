package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

/**
 * An alert that came with the issues feed, kept as JSON by [IssuesJsonAlertConfigurationStore].
 */
data class AlertConfiguration(
    @SerializedName("identifier")
    val identifier: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("message")
    val message: String?
)
