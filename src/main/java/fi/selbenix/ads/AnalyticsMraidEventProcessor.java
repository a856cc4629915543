/*
 * Turns analytics notifications from ad content into Event objects and hands them to an
 * IAnalyticsLogger. processAnalyticsEvent ignores messages without an ad identifier, then chooses
 * the event name from notificationType: custom analytics events take a name path from the payload
 * behind a leading script element, open-URL notifications become click, and any other type is used
 * as the name itself. createEventInfo builds the shared shape, a name array plus an optional
 * parameters object. Exceptions at any step are logged and the message is dropped.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {
    static final String AD_IDENTIFIER_KEY = "adIdentifier";
    static final String PARAMETERS_KEY = "parameters";
    static final String NAME_KEY = "name";
    private final IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Copies only adIdentifier, duration and url into parameters and omits parameters when none is
     * present; {adIdentifier: a1, url: u} gives {name: [...], parameters: {adIdentifier: a1, url:
     * u}}.
     */
    private JSONObject createEventInfo(JSONObject notificationData, JSONArray name) throws JSONException {
        JSONObject eventJSON = new JSONObject();
        eventJSON.put(NAME_KEY, name);

        JSONObject parametersJSON = new JSONObject();
        // Add identifier
        if (notificationData.has(AD_IDENTIFIER_KEY)) {
            parametersJSON.put(AD_IDENTIFIER_KEY, notificationData.getString(AD_IDENTIFIER_KEY));
        }

        if (notificationData.has("duration")) {
            parametersJSON.put("duration", notificationData.getDouble("duration"));
        }

        if (notificationData.has("url")) {
            parametersJSON.put("url", notificationData.getString("url"));
        }

        if (parametersJSON.length() > 0) {
            eventJSON.put(PARAMETERS_KEY, parametersJSON);
        }
        return eventJSON;
    }

    private void processAnalyticsNotification(JSONObject notificationData, String name) {
        try {
            // The name is a one-element array, for example ["click"].
            JSONArray eventNameJSON = new JSONArray();
            eventNameJSON.put(name);
            JSONObject eventJson = createEventInfo(notificationData, eventNameJSON);

            Event event = Event.createEventWithCurrentTimestamp(eventJson);
            mAnalyticsUploader.addAnalyticsEvent(event);
        } catch (Exception exception) {
            Log.error(exception.toString());
        }
    }

    private void processCustomAnalyticsNotification(JSONObject notificationData) {
        try {
            // Without a payload nothing is recorded and nothing is logged.
            if (notificationData.has("payload")) {
                JSONObject payload = notificationData.getJSONObject("payload");
                JSONArray eventNameRaw = payload.getJSONArray("event_name_path");

                JSONArray eventNamePath = new JSONArray();
                // Index 0 is set first and raw elements are appended after it, so
                // ["video","start"] becomes ["script","video","start"].
                eventNamePath.put(0, "script");
                for (int i = 0; i < eventNameRaw.length(); i += 1) {
                    eventNamePath.put(eventNameRaw.get(i));
                }

                JSONObject eventJson = createEventInfo(notificationData, eventNamePath);

                Event event = Event.createEventWithCurrentTimestamp(eventJson);
                mAnalyticsUploader.addAnalyticsEvent(event);
            }
        } catch (Exception exception) {
            Log.error(exception.toString());
        }
    }

    public void processAnalyticsEvent(JSONObject parsedMessage) {
        // Checked first, so createEventInfo always finds adIdentifier in the messages it receives.
        if (!parsedMessage.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // getString throws when notificationType is missing; the catch below logs it and no
            // event is added.
            String notificationType = parsedMessage.getString("notificationType");
            Log.debug("Received notification of type: " + notificationType);

            switch (notificationType) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(parsedMessage);
                    break;
                case RichieMraidEventProcessor.OPEN_URL_NOTIFICATION:
                    processAnalyticsNotification(parsedMessage, "click");
                    break;
                default:
                    processAnalyticsNotification(parsedMessage, notificationType);
                    break;
            }
        } catch (Exception exception) {
            Log.error(exception.toString());
        }
    }
}
