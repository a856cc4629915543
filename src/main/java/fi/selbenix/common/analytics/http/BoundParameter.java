package fi.selbenix.common.analytics.http;

import java.util.HashMap;

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;

/**
 * A context value whose content depends on a privacy consent key: one value when the key is
 * granted, another (or none) when it is not.
 */
public class BoundParameter {
    private final String mName;
    private final String mConsentKey;
    private final Object mValueWithConsent;
    private final Object mValueWithoutConsent;

    public BoundParameter(String name, String consentKey, Object valueWithConsent, Object valueWithoutConsent) {
        mName = name;
        mConsentKey = consentKey;
        mValueWithConsent = valueWithConsent;
        mValueWithoutConsent = valueWithoutConsent;
    }

    public String getName() {
        return mName;
    }

    public void injectIntoContext(HashMap<String, Object> context, PrivacyPolicyConsentInterface consent) {
        // A null consent key needs no consent, and consent is not consulted for it.
        final boolean granted = mConsentKey == null || consent.hasPrivacyConsentForKey(mConsentKey);
        final Object value = granted ? mValueWithConsent : mValueWithoutConsent;
        // A null value removes any earlier entry of this name. For example, when consent is denied
        // and there is no value without consent, the name is dropped from the context.
        if (value != null) {
            context.put(mName, value);
        } else {
            context.remove(mName);
        }
    }
}
