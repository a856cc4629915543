/*
 * Exposes the user's consent as US and IAB strings and a list of accepted keys. It also registers
 * PrivacyPolicyConsentListener callbacks that receive those same values.
 */
package fi.selbenix.common.privacypolicy

interface PrivacyPolicyConsentInterface {
    val usString: String
    val iabString: String
    val analyticsPrivacyPolicyConsentString: String
    val acceptedKeys: List<String>
    fun hasPrivacyConsentForKey(key: String): Boolean
    fun addListener(listener: PrivacyPolicyConsentListener)
}
