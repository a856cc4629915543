/*
 * Holds one preplaced ad's identifier, package URL and byte size, and converts them to and from
 * JSON. The JSON constructor needs all three keys: getString and getLong throw JSONException when
 * one is absent, and a malformed URL becomes a JSONParsingException. jsonRepresentationInternal
 * writes the same three keys, and requiredJSONKeys adds them to the base list.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A preplaced ad of the issue: its tag, the URL of its package and the package's byte size.
 */
public class AdInfo extends BaseModel {
    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    public AdInfo() {
        super();
    }

    public AdInfo(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mIdentifier = json.getString("identifier");
        try {
            // new URL throws MalformedURLException for text with no recognised protocol. It is
            // rewrapped with the original as cause, so callers deal with the same two exception
            // types as for every other parsing error.
            mPackageURL = new URL(json.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Invalid ad package URL", e);
        }
        mByteSize = json.getLong("byteSize");
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    public long getByteSize() {
        return mByteSize;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("identifier", mIdentifier);
        // A null URL is passed as null, and org.json's put removes the key in that case. The
        // output then has no packageURL, so the JSON constructor would reject it.
        json.put("packageURL", mPackageURL != null ? mPackageURL.toString() : null);
        json.put("byteSize", mByteSize);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("identifier");
        requiredKeys.add("packageURL");
        requiredKeys.add("byteSize");
        return requiredKeys;
    }
}
