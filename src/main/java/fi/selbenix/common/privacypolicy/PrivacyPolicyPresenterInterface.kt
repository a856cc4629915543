/*
 * Declares a way to show the privacy policy and a consent-dialog timing hook that takes a
 * completion callback.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyPresenterInterface {
    fun showPrivacyPolicy()
    fun opportuneTimeToDisplayConsentDialog(completion: () -> Unit)
}
