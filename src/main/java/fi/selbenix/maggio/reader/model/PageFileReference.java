/*
 * Holds the paths of one page orientation's files, which are relative to the issue base path,
 * together with the file format. It reads them from JSON in its constructor and writes them back
 * in jsonRepresentationInternal, and both go through the superclass first. Of its own keys only
 * "type" is required; any path whose key is absent stays null. typeFromFileExtension lets a caller
 * pick the format from a file name's extension.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The files of one page orientation, relative to the issue base path: the page image (JPEG/WebP),
 * or the MDF trio, and the content_data file.
 */
public class PageFileReference extends BaseModel {
    /**
     * The constant names are also the stored form: jsonRepresentationInternal writes name() and
     * the JSON constructor reads it back with valueOf.
     */
    public enum PageFileReferenceType {
        UNKNOWN,
        JPEG,
        PNG,
        WEBP,
        MDF
    }

    private String mFilePath;
    private String mMdfPath;
    private String mBitmapStorePath;
    private String mTextStorePath;
    private String mContentDataPath;
    /**
     * UNKNOWN until a type is set or read, so getType never returns null unless setType(null) is
     * called.
     */
    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;

    public PageFileReference() {
        super();
    }

    public PageFileReference(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // The null fallback keeps a missing path key as null instead of an empty string.
        mFilePath = json.optString("filePath", null);
        mMdfPath = json.optString("mdfPath", null);
        mBitmapStorePath = json.optString("bitmapStorePath", null);
        mTextStorePath = json.optString("textStorePath", null);
        mContentDataPath = json.optString("contentDataPath", null);
        // getString throws JSONException when "type" is absent, and valueOf throws
        // IllegalArgumentException for any name other than the five constants.
        mType = PageFileReferenceType.valueOf(json.getString("type"));
    }

    /**
     * Maps a file extension (without the dot, any case) to its type; anything else is UNKNOWN.
     */
    public static PageFileReferenceType typeFromFileExtension(String extension) {
        if (extension == null) {
            return PageFileReferenceType.UNKNOWN;
        }
        // Lower-casing first makes "JPG", "Jpeg" and "jpg" all map to JPEG.
        switch (extension.toLowerCase()) {
            case "jpg":
            case "jpeg":
                return PageFileReferenceType.JPEG;
            case "png":
                return PageFileReferenceType.PNG;
            case "webp":
                return PageFileReferenceType.WEBP;
            case "mdf":
                return PageFileReferenceType.MDF;
            default:
                return PageFileReferenceType.UNKNOWN;
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // org.json drops a key whose value is null, so unset paths are left out and read back as
        // null.
        json.put("filePath", mFilePath);
        json.put("mdfPath", mMdfPath);
        json.put("bitmapStorePath", mBitmapStorePath);
        json.put("textStorePath", mTextStorePath);
        json.put("contentDataPath", mContentDataPath);
        json.put("type", mType.name());
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        // The superclass's required keys plus "type", the only field the constructor insists on.
        requiredKeys.add("type");
        return requiredKeys;
    }
}
