/*
 * Performs HTTP requests on behalf of MRAID content and returns the outcome as a JSON string.
 * handleNativeRequest turns a message naming a url, plus optional method, body and headers, into a
 * queued in-memory download. Its listener passes success, status code and UTF-8 body through
 * createResponse, which builds either a response wrapper or an error object, and then hands that
 * string to the caller's callback.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class MraidNativeRequest {
    private final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    static public interface Callback {
        void onCompletion(String value);
    }

    /**
     * Result shapes: on success {"response":{"status":200,"body":"..."}}, on failure
     * {"error":"network error"}; null only when even the error object cannot be built.
     */
    public static String createResponse(boolean success, int status, String body) {
        return wrapResponse(success, status, body);
    }

    private static String wrapResponse(boolean success, int status, String body) {
        if (success) {
            try {
                JSONObject response = new JSONObject();
                response.put("status", status);
                response.put("body", body);
                JSONObject wrapper = new JSONObject();
                wrapper.put("response", response);
                return wrapper.toString();
            } catch (JSONException e) {
                Log.error(e);
                try {
                    JSONObject error = new JSONObject();
                    error.put("error", "could not create response json");
                    return error.toString();
                } catch (JSONException jsonException) {
                    Log.error(jsonException);
                    return null;
                }
            }
        } else {
            try {
                JSONObject error = new JSONObject();
                error.put("error", "network error");
                return error.toString();
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }

        }
    }

    public void handleNativeRequest(JSONObject message, final Callback callback) {
        URL url;
        try {
            // A missing url reads as an empty string, which fails parsing; on any malformed URL
            // the method returns without queuing and the callback is never called.
            url = new URL(message.optString("url"));
        } catch (MalformedURLException e) {
            Log.error(e);
            return;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);

        JSONObject options = message.optJSONObject("options");
        // Absent options behave as an empty object, so each lookup below falls back to its
        // default.
        if (options == null) options = new JSONObject();
        String methodOpt = options.optString("method", null);
        if (methodOpt != null) {
            // Only GET, POST and DELETE are recognised; any other name is ignored and the download
            // keeps its default method.
            switch (methodOpt) {
                case "GET": download.setRequestMethod(URLDownload.RequestMethod.GET); break;
                case "POST": download.setRequestMethod(URLDownload.RequestMethod.POST); break;
                case "DELETE": download.setRequestMethod(URLDownload.RequestMethod.DELETE); break;
            }
        }

        String body = options.optString("body", null);
        if (body != null) {
            // The body is encoded with the platform default charset before upload.
            download.setBytesToUpload(body.getBytes());
        }

        JSONObject headers = options.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are read with optString, so non-string JSON values are sent in their
                // string form.
                String value = headers.optString(key);
                download.setRequestHeader(key, value);
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean success, Exception e) {
                // Runs for failed downloads too; the success flag decides which JSON shape the
                // callback gets, and the value can be null.
                String value = createResponse(success, urlDownload.getHttpStatusCode(), urlDownload.getResponseAsUTF8String());
                callback.onCompletion(value);
            }
        });

        mDownloadQueue.queueDownload(download);
    }
}
