package fi.selbenix.common.analytics.http;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The analytics part of the app config: the HTTP requests per library event name, the bound
 * parameters, and the attributes that each privacy consent key guards.
 */
public class HttpAnalyticsConfiguration {
    @SerializedName("events")
    private Map<String, HttpAnalyticsEvent[]> mEvents;
    @SerializedName("bound_parameters")
    private BoundParameter[] mBoundParameters;
    @SerializedName("consent_attributes")
    private Map<String, List<String>> mConsentAttributes;

    public Map<String, HttpAnalyticsEvent[]> getEvents() {
        return mEvents;
    }

    public BoundParameter[] getBoundParameters() {
        return mBoundParameters;
    }

    /**
     * When consent_attributes is absent this gives an empty list, never null.
     */
    public Iterable<String> getConsentKeys() {
        if (mConsentAttributes == null) {
            return Collections.emptyList();
        }
        return mConsentAttributes.keySet();
    }

    public Iterable<String> attributesForConsentKey(String consentKey) {
        // An unknown consent key also gives an empty list.
        if (mConsentAttributes == null || mConsentAttributes.get(consentKey) == null) {
            return Collections.emptyList();
        }
        return mConsentAttributes.get(consentKey);
    }
}
