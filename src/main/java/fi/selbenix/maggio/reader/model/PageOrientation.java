/*
 * Models one orientation of a page: its sizes, file reference, thumbnails, HTML overlays and two
 * processing flags, all of which round-trip through JSON. The content_data file is loaded lazily:
 * the first call to getLinks or getCrosswords reads it once, parses links with org.json and
 * crosswords with Gson, and caches both. Locating that file needs the page, its issue and the
 * issue base path, so setPage must be called before the first lookup. Setting a processing flag to
 * true posts a callback to the registered listeners.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orientation (portrait or landscape) of a page: its size, files, thumbnails and overlays, and
 * whether its images have been processed. Listeners are told of processing on the main thread.
 */
public class PageOrientation extends BaseModel {
    /**
     * Implemented by anything that waits for this orientation's images; which callback runs
     * depends on which flag was set to true.
     */
    public interface Listener {
        void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation);

        void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation);
    }

    private Orientation mOrientation = Orientation.INVALID;
    /**
     * Not stored in JSON; it must be set with setPage so readContentData can reach the issue base
     * path.
     */
    private Page mPage;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    private ArrayList<Thumbnail> mThumbnails;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    /**
     * Volatile because the flags may be set on one thread and read on another, for example a
     * processing thread and the main thread.
     */
    private volatile boolean mThumbnailsProcessed;
    private volatile boolean mLargeImageProcessed;
    /**
     * Copy-on-write lets the posted notification iterate the list while listeners are added or
     * removed on other threads.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    // content_data, read once on first use
    private boolean mContentDataRead;
    /**
     * Stays null until readContentData parses the "links" array successfully.
     */
    private List<ContentDataLink> mLinks;
    private CrosswordsPageModel mCrosswords;

    public PageOrientation() {
        super();
    }

    public PageOrientation(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // The int form written by jsonRepresentationInternal via toInt.
        mOrientation = Orientation.fromInt(json.getInt("orientation"));
        mPageSize = new Size(json.getJSONObject("pageSize"));
        // Optional keys: when one is absent its field stays null rather than becoming an empty
        // value.
        if (json.has("originalPageSize")) {
            mOriginalPageSize = new Size(json.getJSONObject("originalPageSize"));
        }
        if (json.has("pageFileReference")) {
            mPageFileReference = new PageFileReference(json.getJSONObject("pageFileReference"));
        }
        if (json.has("thumbnails")) {
            mThumbnails = new ArrayList<>();
            for (JSONObject thumbnailJSON : jsonObjectArray(json.getJSONArray("thumbnails"))) {
                mThumbnails.add(new Thumbnail(thumbnailJSON));
            }
        }
        if (json.has("htmlOverlays")) {
            mHtmlOverlays = new ArrayList<>();
            for (JSONObject overlayJSON : jsonObjectArray(json.getJSONArray("htmlOverlays"))) {
                mHtmlOverlays.add(new HtmlOverlay(overlayJSON));
            }
        }
        // A missing flag counts as not yet processed.
        mThumbnailsProcessed = json.optBoolean("thumbnailsProcessed", false);
        mLargeImageProcessed = json.optBoolean("largeImageProcessed", false);
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    /**
     * Only a change to true notifies; setting false just clears the flag silently.
     */
    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
        if (thumbnailsProcessed) {
            notifyListeners(false);
        }
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
        if (largeImageProcessed) {
            notifyListeners(true);
        }
    }

    public void addListener(Listener listener) {
        // Duplicates are skipped so that a listener is called at most once per notification.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners(final boolean largeImage) {
        // With no listeners, nothing is posted to the main thread.
        if (mListeners.isEmpty()) {
            return;
        }
        // The list is iterated when the runnable runs, not when it is posted, so a listener added
        // in between is also told.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : mListeners) {
                if (largeImage) {
                    listener.onPageOrientationLargeImageProcessed(this);
                } else {
                    listener.onPageOrientationThumbnailsProcessed(this);
                }
            }
        });
    }

    /**
     * Link areas of the page, from the "links" array of its content_data file: each entry has a
     * "url" and an "area" [left, top, right, bottom] in page-size units. Null when the page has no
     * content_data.
     */
    public List<ContentDataLink> getLinks() {
        readContentData();
        return mLinks;
    }

    /**
     * Crossword puzzles of the page, from the "crosswords" array of its content_data file; null
     * when there are none.
     */
    public CrosswordsPageModel getCrosswords() {
        readContentData();
        return mCrosswords;
    }

    /**
     * Synchronized and guarded by the flag, so the file is read at most once even with concurrent
     * callers.
     */
    private synchronized void readContentData() {
        if (mContentDataRead) {
            return;
        }
        // The flag is set before any checks, so a failed read or a call made before the page and
        // issue are set is not retried; later calls keep returning null.
        mContentDataRead = true;

        if (mPageFileReference == null || mPageFileReference.getContentDataPath() == null
                || mPage == null || mPage.getIssue() == null || mPage.getIssue().getIssueBasePath() == null) {
            return;
        }
        File file = new File(mPage.getIssue().getIssueBasePath(), mPageFileReference.getContentDataPath());
        String content;
        try {
            // The whole file is decoded as UTF-8 once and then reused for both the JSON parse and
            // the Gson parse.
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("Reading content data '" + file + "' failed", e);
            return;
        }

        try {
            JSONObject json = new JSONObject(content);
            ArrayList<ContentDataLink> links = new ArrayList<>();
            for (JSONObject linkJSON : jsonObjectArray(json.optJSONArray("links"))) {
                // A missing or malformed "area" throws JSONException and abandons every link,
                // leaving mLinks null.
                JSONArray bounds = linkJSON.getJSONArray("area");
                // The bounds are [left, top, right, bottom]; for example, [0.1, 0.2, 0.5, 0.4]
                // gives a RectF spanning 0.1..0.5 across and 0.2..0.4 down.
                RectF area = new RectF((float) bounds.getDouble(0), (float) bounds.getDouble(1),
                        (float) bounds.getDouble(2), (float) bounds.getDouble(3));
                try {
                    // A bad URL drops only its own link; the loop goes on with the rest.
                    links.add(new ContentDataLink(new URL(linkJSON.getString("url")), area));
                } catch (MalformedURLException e) {
                    Log.warn("Invalid link URL in '" + file + "'", e);
                }
            }
            // Assigned only after the whole array is parsed, so readers never see a partial list.
            mLinks = links;
        } catch (JSONException e) {
            Log.warn("Parsing links of '" + file + "' failed", e);
        }

        try {
            // Gson reads the same text independently, so a failure in the links parse does not
            // affect crosswords.
            CrosswordsPageModel crosswords = new Gson().fromJson(content, CrosswordsPageModel.class);
            // Empty or absent crossword lists leave mCrosswords null, which gives getCrosswords
            // its null for pages without crosswords.
            if (crosswords != null && crosswords.getCrosswords() != null && !crosswords.getCrosswords().isEmpty()) {
                mCrosswords = crosswords;
            }
        } catch (RuntimeException e) {
            Log.warn("Parsing crosswords of '" + file + "' failed", e);
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("orientation", mOrientation.toInt());
        if (mPageSize != null) {
            json.put("pageSize", mPageSize.jsonRepresentation());
        }
        if (mOriginalPageSize != null) {
            json.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        if (mPageFileReference != null) {
            json.put("pageFileReference", mPageFileReference.jsonRepresentation());
        }
        if (mThumbnails != null) {
            JSONArray thumbnails = new JSONArray();
            for (Thumbnail thumbnail : mThumbnails) {
                thumbnails.put(thumbnail.jsonRepresentation());
            }
            json.put("thumbnails", thumbnails);
        }
        if (mHtmlOverlays != null) {
            JSONArray overlays = new JSONArray();
            for (HtmlOverlay overlay : mHtmlOverlays) {
                overlays.put(overlay.jsonRepresentation());
            }
            json.put("htmlOverlays", overlays);
        }
        // Both flags are written, so a reloaded orientation keeps its processing state.
        json.put("thumbnailsProcessed", mThumbnailsProcessed);
        json.put("largeImageProcessed", mLargeImageProcessed);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("orientation");
        requiredKeys.add("pageSize");
        return requiredKeys;
    }

    @Override
    public String toString() {
        return "PageOrientation@" + Integer.toHexString(hashCode()) + "{ orientation=" + mOrientation + ", pageSize=" + mPageSize + " }";
    }
}
