/*
 * Pairs a page file reference with the size of its image as a JSON-serialisable model. The JSON
 * constructor needs both keys, while jsonRepresentationInternal writes only the ones that are set.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Thumbnail extends BaseModel {
    public PageFileReference getFileReference() {
        return mFileReference;
    }

    /**
     * Throws IllegalStateException instead of returning null when no size has been set.
     */
    public Size getSize() {
        if (mSize == null) {
            throw new IllegalStateException("Size is null");
        }
        return mSize;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        if (mFileReference != null) {
            json.put("fileReference", mFileReference.jsonRepresentation());
        }

        if (mSize != null) {
            json.put("size", mSize.jsonRepresentation());
        }

        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("fileReference");
        requiredKeys.add("size");
        return requiredKeys;
    }

    @Override
    public String toString() {
        return "Thumbnail@" + Integer.toHexString(hashCode()) + "{ path='" + (mFileReference != null ? mFileReference.getFilePath() : null) + "', size=" + mSize + " }";
    }

    public Thumbnail() {
        super();
    }

    private Size mSize;
    private PageFileReference mFileReference;

    /**
     * Both nested objects are parsed immediately, so a missing key makes getJSONObject throw
     * JSONException here.
     */
    public Thumbnail(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mFileReference = new PageFileReference(json.getJSONObject("fileReference"));
        mSize = new Size(json.getJSONObject("size"));
    }
}
