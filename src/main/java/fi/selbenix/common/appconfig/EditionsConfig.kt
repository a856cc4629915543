/*
 * Holds edition settings that Gson reads from the snake_case JSON keys named in each annotation.
 * Every field except the issue metadata URL is nullable. The class can be passed anywhere an
 * SdkConfig is expected.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import java.net.URL

data class EditionsConfig(
    @SerializedName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerializedName("richie_app_id")
    val richieAppId: String?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("iv")
    val iv: String?,
    @SerializedName("editions_issue_metadata_url")
    val editionsIssueMetadataUrl: URL,
    @SerializedName("editions_issue_list_url")
    val editionsIssueListUrl: URL?,
    @SerializedName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    @SerializedName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerializedName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
) : SdkConfig
