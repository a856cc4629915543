package fi.selbenix.common.privacypolicy

/**
 * Listener for changes to the consent made by the user.
 */
fun interface PrivacyPolicyConsentListener {
    /**
     * Receives the full current consent state, not just the part that changed.
     */
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
