/*
 * An analytics event holding its name array and optional parameters object as JSON strings, plus a
 * timestamp. The JSON factories need a "name" array, or JSONException is thrown. For example
 * {"name":["a","b"]} gives nameJSON ["a","b"] and parametersJSON null.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    /**
     * Either taken from Helpers.getDateAsSeconds() or supplied by the caller.
     */
    final long   timestamp;
    final String nameJSON;
    final String parametersJSON;

    private Event(JSONObject json, long time_stamp) throws JSONException {
        JSONArray names = json.getJSONArray("name");
        nameJSON = names.toString();
        timestamp = time_stamp;
        if (json.has("parameters")) {
            JSONObject parameters = json.getJSONObject("parameters");
            parametersJSON = parameters.toString();
        } else {
            parametersJSON = null;
        }
    }

    /**
     * Takes already-serialized strings as given, with no JSON validation.
     */
    private Event(String name, String parameters, long time_stamp){
        nameJSON = name;
        parametersJSON = parameters;
        timestamp = time_stamp;
    }


    public static Event createEventWithCurrentTimestamp(JSONObject json) throws JSONException{
        return new Event(json, Helpers.getDateAsSeconds());
    }
    public static Event createEventWithTimestamp(JSONObject json, long time_stamp) throws JSONException{
        return new Event(json, time_stamp);
    }
    @Override
    public String toString() {
        return "Event{"+
                "name=" +"'" +nameJSON+ "'"+
                ", parameters=" + "'" + parametersJSON + "'" +
                ", timestamp=" + "'" + timestamp + "}";
    }

    /**
     * Used when name and parameters are already JSON text.
     */
    public static Event createEventWithTimestamp(String name, String parameters, long time_stamp) {
        return new Event(name, parameters, time_stamp);
    }
}
