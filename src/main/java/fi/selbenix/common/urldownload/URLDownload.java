package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * URLDownload describes a single HTTP request: its URL, method, headers, timeouts and
 * optional destination file, and delivers listener callbacks on the callback executor.
 * <p>
 * Without a destination file the downloaded bytes are kept in memory.
 */
public class URLDownload implements ProgressListener, Cancelable {

    static final int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;
    static final int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    static final int DEFAULT_MAX_RETRY_COUNT = -1;
    static final int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
    private final Executor mCallbackExecutor;
    private final URL mURL;
    private byte[] mBytesToUpload;
    private String mContentType;
    private boolean mDidTimeout;
    private byte[] mDownloadedBytes;
    private final File mDestinationFile;
    private String mEtag;
    private int mHttpStatusCode;
    private boolean mIsCanceled;
    private Listener mListener;
    private boolean mCanTryResume;
    private Cancelable mNetworkRequest;
    private URLDownloadQueue mQueue;
    private long mRangeBeginValue;
    // Maps header name to value.
    private Map<String, String> mRequestHeaders;
    private RequestMethod mRequestMethod; // Default is GET.
    private Map<String, String> mResponseHeaders;
    private ResponseInterceptor mResponseInterceptor;
    private long mExpectedContentLength = 0;
    private long mReceivedResponseLength = 0;
    private int mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private int mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
    private int mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
    private boolean mCheckForFullFileInNextRetry;
    private long mLastProgressUpdateTimestamp = 0;

    public URLDownload(URL url) {
        this(url, null, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL url, File destinationFile) {
        this(url, destinationFile, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL url, File destinationFile, Executor callbackExecutor) {
        mURL = url;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mCanTryResume = true; // By default, we can resume.
        mDestinationFile = destinationFile;

        // Set up default ResponseInterceptor.
        mResponseInterceptor = new ResponseInterceptor() {
            @Override
            public boolean shouldDownloadBody(int statusCode,
                                              RequestMethod requestMethod,
                                              Map<String, String> responseHeaders) {
                // Default behavior is to download the body for responses with 2XX status codes,
                // except for GET, which only downloads it for 200 and 206.
                switch (requestMethod) {
                    case GET:
                        // For GET, only 200 (full body) and 206 (partial range) bodies are
                        // downloaded, so other 2xx responses such as 204 are skipped.
                        return statusCode == 200 || statusCode == 206;
                    default:
                        return statusCode / 100 == 2;
                }
            }
        };
    }

    public static Listener getListener(URLDownload download) {
        return download.mListener;
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    private long getNumBytesToSend() {
        return mBytesToUpload != null ? mBytesToUpload.length : 0;
    }

    public static URL getUrlFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.error(e);
            return null;
        }
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    @Override
    public synchronized void cancel() {
        if (isCanceled()) {
            return;
        }
        // The flag is set before the request and queue are canceled, so callbacks already posted
        // to the executor see the cancellation and are dropped.
        mIsCanceled = true;
        if (mNetworkRequest != null) {
            mNetworkRequest.cancel();
        }
        // If the download is in a queue, cancel the corresponding download task.
        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    public byte[] getDownloadedBytes() {
        if (mDestinationFile != null) {
            // With a destination file, the body goes to disk rather than memory, so reading the
            // bytes here is refused.
            throw new IllegalStateException(
                    "Downloaded bytes shouldn't be accessed when destination file has been set."
            );
        }
        // Returns an empty array rather than null when nothing has been downloaded.
        return mDownloadedBytes != null ? mDownloadedBytes : new byte[]{};
    }

    public String getEtag() {
        return mEtag;
    }

    public long getExpectedTotalContentLength() {
        long expectedContentLength = getExpectedContentLength();
        if (expectedContentLength < 0) {
            // A negative length means it is unknown, and -1 is returned regardless of the range
            // offset.
            return -1;
        }
        // If this is a range request, add the length of the "skipped" bytes to the computed length.
        if (getHttpStatusCode() == 206) {
            // On a 206 the server sends only the remainder, so the skipped prefix is added: for
            // example, a range starting at 1000 with 500 bytes expected gives 1500.
            expectedContentLength += mRangeBeginValue;
        }
        return expectedContentLength;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    public long getReceivedTotalLength() {
        long receivedLength = getReceivedResponseLength();
        // If this is a range request, add the length of the "skipped" bytes to the computed length.
        if (getHttpStatusCode() == 206) {
            receivedLength += mRangeBeginValue;
        }
        return receivedLength;
    }

    public String getRequestHeader(String key) {
        if (mRequestHeaders != null) {
            return mRequestHeaders.get(key);
        }
        return null;
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public String getResponseAsUTF8String() {
        return new String(getDownloadedBytes(), Charset.forName("UTF-8"));
    }

    public String getResponseHeader(String key) {
        // HTTP headers are case-insensitive. First, find a key-value pair with a matching key.
        if (mResponseHeaders == null) {
            return null;
        }
        for (Map.Entry<String, String> pair : mResponseHeaders.entrySet()) {
            if (pair.getKey() == null) {
                continue;
            }
            // The key is lowercased on every iteration. A null key argument throws
            // NullPointerException once an entry with a non-null key is reached.
            if (pair.getKey().toLowerCase(Locale.US).equals(key.toLowerCase(Locale.US))) {
                return pair.getValue();
            }
        }
        // If nothing was found, return null.
        return null;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    public boolean hasCustomTimeout() {
        return (mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS ||
                mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS ||
                mCallTimeout != DEFAULT_CALL_TIME_OUT_IN_MS);
    }

    @Override
    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * A custom client is needed only when a timeout differs from its default.
     */
    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    public void notifyListenerOnDownloadComplete(final boolean success, final Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked again on the executor, because cancel may have happened
                // after this was posted.
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(getListener(URLDownload.this) != null);
                getListener(URLDownload.this).onCompletion(URLDownload.this, success, e);
            }
        });
    }

    /**
     * Notifies the listener that progress has occurred on the download.
     */
    public void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(getListener(URLDownload.this) != null);
                getListener(URLDownload.this).onDownloadProgress(URLDownload.this);
            }
        });
    }

    /**
     * Notifies the listener that the download has received an HTTP response.
     */
    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(getListener(URLDownload.this) != null);
                getListener(URLDownload.this).onReceivedResponse(URLDownload.this);
            }
        });
    }

    /**
     * Notifies the listener that the download has started.
     */
    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(getListener(URLDownload.this) != null);
                getListener(URLDownload.this).onStart(URLDownload.this);
            }
        });
    }

    @Override
    public void onProgressUpdate(long bytesReceived, long expectedContentLength) {
        mReceivedResponseLength = bytesReceived;
        mExpectedContentLength = expectedContentLength;
        final long now = System.currentTimeMillis();
        // Only send progress up every 100ms.
        if (now - mLastProgressUpdateTimestamp > 100) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = now;
        }
    }

    public String requestMethodString() {
        switch (mRequestMethod) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }

    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        // Clears the canceled flag, so the same instance can be started again. The request
        // headers, method and etag are kept.
        mIsCanceled = false;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
        mExpectedContentLength = 0;
        mRangeBeginValue = 0;
        mResponseHeaders = null;
        mDidTimeout = false;
    }

    public void resetResponseLengthForResume() {
        // Only the received count is cleared; mRangeBeginValue is kept so that totals still
        // include the bytes already stored.
        mReceivedResponseLength = 0;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    public void setBearerToken(String token) {
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public void setCallTimeout(int callTimeout) {
        this.mCallTimeout = callTimeout;
    }

    /**
     * Sets whether an interrupted download may be resumed. Defaults to true.
     */
    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    public void setCheckForFullFileInNextRetry(boolean flag) {
        mCheckForFullFileInNextRetry = flag;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.mConnectTimeout = connectTimeout;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public void setDidTimeout(boolean timeout) {
        this.mDidTimeout = timeout;
    }

    public void setDownloadedBytes(byte[] downloadedBytes) {
        this.mDownloadedBytes = downloadedBytes;
    }

    public void setEtag(String eTag) {
        this.mEtag = eTag;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    public void setHttpStatusCode(int statusCode) {
        mHttpStatusCode = statusCode;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets the maximum number of retries. The default value is -1.
     *
     * @param maxRetryCount the maximum number of retries.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.mMaxRetryCount = maxRetryCount;
    }

    public void setNetworkRequest(Cancelable networkRequest) {
        mNetworkRequest = networkRequest;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public void setReadTimeout(int readTimeout) {
        this.mReadTimeout = readTimeout;
    }

    /**
     * Sets a value to the header of the specified key. A new value replaces the current one;
     * a null value removes the header.
     *
     * @param key   the header name.
     * @param value the header value, or null.
     */
    public void setRequestHeader(String key, String value) {
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        if (value != null) {
            mRequestHeaders.put(key, value);
        } else {
            mRequestHeaders.remove(key);
        }
    }

    public void setRequestMethod(RequestMethod method) {
        mRequestMethod = method;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    @Override
    public String toString() {
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + "{" +
                "mURL=" + mURL + '}';
    }

    public void setBasicAuthentication(String username, String password,
                                       Charset characterEncoding) {
        // With a null username or password, no header is set and any earlier Authorization header
        // remains.
        if ((username == null) || (password == null)) {
            Log.warn("Username or password is nil");
            return;
        }
        String concat = username + ":" + password;
        byte[] bytes = concat.getBytes(characterEncoding);
        // NO_WRAP keeps the encoded text on one line, as a header value must be.
        String encodeToString = Base64.encodeToString(bytes, Base64.NO_WRAP);
        setRequestHeader("Authorization", "Basic " + encodeToString);
    }

    public enum RequestMethod {
        GET,
        POST,
        DELETE,
        PUT;

        public static RequestMethod fromString(String method)
                throws IllegalArgumentException {
            // Matching ignores case, so "Get" and "GET" both map to GET. A null method throws
            // NullPointerException.
            switch (method.toLowerCase(Locale.ROOT)) {
                case "delete":
                    return RequestMethod.DELETE;
                case "post":
                    return RequestMethod.POST;
                case "put":
                    return RequestMethod.PUT;
                case "get":
                    return RequestMethod.GET;
                default:
                    throw new IllegalArgumentException("Unknown method: " + method);
            }
        }
    }

    /**
     * ResponseInterceptor allows you to implement logic to avoid downloading response bodies in
     * certain cases.
     */
    public interface ResponseInterceptor {
        /**
         * Implement this method to dictate whether response bodies should be downloaded or not,
         * given an HTTP response.
         *
         * @param statusCode       the status code from the HTTP response.
         * @param requestMethod    the HTTP method used to make the request.
         * @param responseHeaders  the headers from the HTTP response.
         * @return `true` if the response body should be downloaded, otherwise `false`.
         */
        boolean shouldDownloadBody(int statusCode,
                                   RequestMethod requestMethod,
                                   Map<String, String> responseHeaders);
    }

    /**
     * Listener provides hooks to get at various stages of the download lifecycle.
     */
    public abstract static class Listener {
        /**
         * Called when the download has completed or failed.
         *
         * @param download  the download.
         * @param isSuccess whether the download succeeded.
         * @param exception the failure cause, if any.
         */
        public void onCompletion(URLDownload download, boolean isSuccess, Exception exception) {
            // No-op
        }

        /**
         * Called when some progress has been made on the download.
         *
         * @param download the download.
         */
        public void onDownloadProgress(URLDownload download) {
            // No-op
        }

        /**
         * Called when a response has been received for a connection to the server.
         *
         * @param download the download.
         */
        public void onReceivedResponse(URLDownload download) {
            // No-op
        }

        /**
         * Called when the download has started.
         *
         * @param download the download.
         */
        public void onStart(URLDownload download) {
            // No-op
        }
    }
}
