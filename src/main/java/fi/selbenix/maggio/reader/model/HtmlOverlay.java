package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTML overlay positioned on a page: the root directory of its files, relative to the issue
 * base path, and its intrinsic size in dp.
 */
public class HtmlOverlay extends BaseModel {
    private String mFilePath;
    private Size mIntrinsicSize;

    public HtmlOverlay() {
        super();
    }

    public HtmlOverlay(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        mFilePath = json.optString("filePath", null);
        if (json.has("intrinsicSize")) {
            // intrinsicSize stays null when absent and is then left out when written.
            mIntrinsicSize = new Size(json.getJSONObject("intrinsicSize"));
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }

    /**
     * URL of the overlay's index.html inside its root directory, resolved against the base path of
     * the page's issue.
     */
    public String getIndexHtmlPathUrl(Page page) {
        File root = new File(page.getIssue().getIssueBasePath(), mFilePath != null ? mFilePath : "");
        return "file://" + new File(root, "index.html").getAbsolutePath();
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("filePath", mFilePath);
        if (mIntrinsicSize != null) {
            json.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        }
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("filePath");
        return requiredKeys;
    }
}
