/*
 * Gson fills the fields from the config JSON by their SerializedName keys. Nothing here sets
 * defaults, so the getter for any absent key returns null. Callers pick among url, method,
 * headers, the three body forms and output_mode.
 */
package fi.selbenix.common.analytics.http;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured HTTP request for a library event: url, method, headers and body templates, and
 * the consent key it needs, if any.
 */
public class HttpAnalyticsEvent {
    /**
     * The config strings "text", "json" and "form"; Gson leaves the field null for any other
     * string.
     */
    public enum OutputMode {
        @SerializedName("text") TEXT,
        @SerializedName("json") JSON,
        @SerializedName("form") FORM
    }

    @SerializedName("url")
    private String mUrl;
    @SerializedName("method")
    private String mMethod;
    @SerializedName("headers")
    private Map<String, String> mHeaders;
    @SerializedName("body")
    private String mBody;
    @SerializedName("body_json")
    private String mBodyJson;
    @SerializedName("body_parameters")
    private HashMap<String, String> mBodyParameters;
    @SerializedName("output_mode")
    private OutputMode mOutputMode;
    @SerializedName("required_privacy_policy_consent_key")
    private String mRequiredPrivacyPolicyConsentKey;

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getBody() {
        return mBody;
    }

    public String getBodyJson() {
        return mBodyJson;
    }

    public HashMap<String, String> getBodyParameters() {
        return mBodyParameters;
    }

    public OutputMode getOutputMode() {
        return mOutputMode;
    }

    public String getRequiredPrivacyPolicyConsentKey() {
        return mRequiredPrivacyPolicyConsentKey;
    }
}
