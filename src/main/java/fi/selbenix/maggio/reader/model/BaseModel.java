package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    private JSONObject mSourceJSONRepresentation;

    /**
     * Hook for subclasses that build their in-memory representation
     * from the source JSON, e.g. by parsing or reformatting its data.
     * @param sourceJSON the JSON the object was constructed from
     */
    public void awakeFromJSONRepresentation(JSONObject sourceJSON){
        //To override
    }

    /**
     * The keys that MUST be present in the JSON for this object.
     * Used for sanity checking.
     * @return the keys
     */
    public ArrayList<String> requiredJSONKeys(){
        return new ArrayList<String>();
    }

    /**
     * Convert to JSON
     * Override is OK for more complicated cases like adding keys from parents,
     * be sure to call super if so
     * @return the json representation of this object
     */
    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    /**
     * Note: This method is final. To override the internal JSON representation used, override
     * {@link #jsonRepresentationInternal}
     * @return the validated json representation of this object
     * @throws JSONException if the representation is missing required keys
     */
    public final JSONObject jsonRepresentation() throws JSONException {

        // Validation runs on the built JSON, so an override of jsonRepresentationInternal that
        // drops a required key makes this method throw instead of returning a partial object.
        JSONObject json = jsonRepresentationInternal();
        try {
            if(!isValidJSON(json)){
                Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys" +
                        " '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. Required keys" +
                    " '" + requiredJSONKeys() + "'.", e);
            throw new JSONException("Invalid internal JSON representation");

        }
        return json;
    }

    /**
     * Construct from JSON
     * Saves the json dictionary for a later call of
     *
     * {@link #awakeFromJSONRepresentation}
     *
     * @param json the source JSON
     * @throws JSONParsingException - If the json was not what we were expecting
     */
    public BaseModel(JSONObject json) throws JSONParsingException, JSONException {

        // Runs before subclass fields are initialised, so requiredJSONKeys must not depend on
        // subclass state set in a constructor or field initialiser.
        if(!isValidJSON(json)) {
            throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" + json + "'");
        }

        // Stored without parsing; subclasses get their data only when the final
        // awakeFromJSONRepresentation() is called.
        mSourceJSONRepresentation = json;

    }

    /**
     * Leaves the source JSON null, so a later awake call passes null to the hook.
     */
    public BaseModel(){}
    /**
     *
     * Passes the saved source JSON to
     * {@link #awakeFromJSONRepresentation(org.json.JSONObject)} and then releases it.
     *
     */
    public final void awakeFromJSONRepresentation(){
        // A second call passes null to the hook, since the reference is cleared after the first.
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        //Free the memory
        mSourceJSONRepresentation = null;
    }

    /**
     * Summary
     * Checks if jsonData is valid with respect to the required keys
     *
     * If jsonData is invalid an exception is thrown.
     *
     * @param jsonData The json to validate against requiredJSONKeys
     * @return true if the jsonData is valid
     */
    public boolean isValidJSON(JSONObject jsonData) throws JSONParsingException {
        for(String requiredJSONKey: requiredJSONKeys()){

            try {
                // JSONObject.get throws for an absent key, so the null check below only acts if
                // get returns null; a JSON null value is a non-null sentinel and passes.
                Object checkValue = jsonData.get(requiredJSONKey);
                if(checkValue == null) {
                    throw new JSONParsingException("Invalid JSON for " +
                            this + ": '" + jsonData + "' is missing key '" + requiredJSONKey + "'");
                }
            } catch (JSONException e) {

                throw new JSONParsingException("Invalid JSON for " +
                        this + ": '" + jsonData + "' is missing key '" + requiredJSONKey + "'", e);
            }
        }
        // Only reached when every key is present; with no required keys any object, including an
        // empty one, is valid.
        return true;
    }


    /**
     * Utility function to return a list of the JSONObjects in a JSONArray
     *
     * @param jsonArray The array, or null
     * @return a list which will be empty if jsonArray is null
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray jsonArray){

        ArrayList<JSONObject> builtArray = new ArrayList<JSONObject>();

        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // An element that is not an object is skipped, so the result can be shorter
                    // than the array and indices need not match.
                    builtArray.add(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    //Just catch these here instead of making the user deal with them
                    e.printStackTrace();
                }
            }
        }
        return builtArray;
    }
}
