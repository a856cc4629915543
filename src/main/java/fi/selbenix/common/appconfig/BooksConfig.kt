/*
 * Holds app configuration read from JSON, where each SerializedName annotation ties a property to
 * its JSON key, so renaming a Kotlin property does not change the key it is read from. Most values
 * are endpoint URLs, and a nullable type marks a setting that may be absent. Three raw fields stay
 * private and are read only through the two derived properties at the end, which turn their
 * presence into plain Boolean answers.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import java.net.URL

/**
 * Only appContentUrl, appContentCompositions and bookPrefixUrl are declared non-nullable here;
 * every other property is nullable, so callers must handle null for each of them.
 */
data class BooksConfig(
    @SerializedName("app_content_url")
    val appContentUrl: URL,

    @SerializedName("app_content_slim_url")
    val appContentSlimUrl: URL?,

    @SerializedName("app_content_compositions")
    val appContentCompositions: List<String>,

    @SerializedName("book_prefix_url")
    val bookPrefixUrl: URL,

    @SerializedName("book_access_prefix_url")
    val bookAccessPrefixUrl: URL?,

    @SerializedName("album_prefix_url")
    val albumPrefixUrl: URL?,

    @SerializedName("album_access_prefix_url")
    val albumAccessPrefixUrl: URL?,

    @SerializedName("playlist_prefix_url")
    val playlistPrefixUrl: URL?,

    @SerializedName("podcast_prefix_url")
    val podcastPrefixUrl: URL?,

    @SerializedName("alert")
    val alert: AlertDescription?,

    @SerializedName("ratings_prefix_url")
    val ratingsPrefixUrl: URL?,

    @SerializedName("reading_list_sync_url")
    val readingListSyncUrl: URL?,

    @SerializedName("reading_position_sync_url")
    val readingPositionSyncUrl: URL?,

    @SerializedName("read_books_list_sync_url")
    val readBooksListSyncUrl: URL?,

    @SerializedName("customer_recommendations_url")
    val customerRecommendationUrl: URL?,

    @SerializedName("product_recommendations_url")
    val productRecommendationUrl: URL?,

    @SerializedName("playlists_sync_url")
    val playlistsSyncUrl: URL?,

    @SerializedName("track_metadata_url")
    val trackMetadataUrl: URL?,

    @SerializedName("composition_prefix_url")
    val compositionPrefixUrl: URL?,

    @SerializedName("push_notifications_configuration")
    val pushNotificationConfig: PushNotificationsConfiguration?,

    @SerializedName("entitlements_worker_url")
    val entitlementsWorkerUrl: URL?,

    @SerializedName("privacy_policy_url")
    val privacyPolicyUrl: URL?,

    @SerializedName("terms_of_use_url")
    val termsOfUseUrl: URL?,

    @SerializedName("feedback_url") val feedbackUrl: URL?,

    @SerializedName("web_forgot_password_url")
    val forgotPasswordUrl: URL?,

    @SerializedName("manage_account_url")
    val manageAccountUrl: URL?,

    @SerializedName("faq_url") val faqUrl: URL?,


    @SerializedName("emailverify_prefix_url")
    val emailverifyPrefixUrl: URL?,

    @SerializedName("access_token_verify_url")
    val accessTokenVerifyUrl: URL?,

    @SerializedName("contact_url")
    val contactUrl: URL?,

    @SerializedName("analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,

    @SerializedName("remote_reporting")
    val remoteReporting: Collection<RemoteReporting>?,


    @SerializedName("editions_issue_list_url_template")
    private val editionsIssueListUrlTemplate: String?,

    @SerializedName("editions_orgs")
    private val editionsOrgs: List<String>?,

    @SerializedName("send_audio_billing_events")
    private val _sendAudioBillingEvents: Boolean?
) : SdkConfig {

    // A missing or null flag reads as false, so a config without "send_audio_billing_events"
    // behaves the same as one that sets it to false; only an explicit true yields true.
    val sendAudioBillingEvents: Boolean
        get() = _sendAudioBillingEvents ?: false

    // Both editions fields are needed together; if either one is null, editions use is treated as
    // unavailable.
    val hasRequiredEditionsProperties: Boolean
        get() {
            // This checks presence only, so an empty editionsOrgs list still makes the result
            // true.
            return editionsIssueListUrlTemplate != null && editionsOrgs != null
        }
}
