/*
 * Receives the library's events and the session lifecycle calls. Global attributes arrive as one
 * JSON object, external attributes are added as a map and removed one key at a time.
 */
package fi.selbenix.common.analytics;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;

/**
 * An analytics backend that the library's events are logged to.
 */
public interface LibraryEventLogger {
    void onCreate(Context context);

    void onEvent(Event event);

    void startSession();

    void endSession();

    void resumeSession();

    void setGlobalAttributes(JSONObject jsonObject);

    void setSignedIn(boolean isSignedIn);

    void addExternalAttributes(Map<String, Object> newExternalAttributes);

    void removeExternalAttribute(String oldExternalAttributeKey);
}
