package fi.selbenix.common.analytics

/**
 * An identifier of this installation of the app. The app registers one through [provider];
 * analytics adds it to events when present.
 */
interface AppInstallIdentifier {
    val id: String

    companion object {
        var provider: AppInstallIdentifier? = null
    }
}
