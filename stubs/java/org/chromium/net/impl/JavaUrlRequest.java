// Stand-in (part of the JavaCronetProvider stand-in): one request, run on a worker thread over
// HttpURLConnection. Redirects are handed to the callback (never followed by the connection),
// no Accept-Encoding is added, callbacks run one at a time on the caller's executor, cancel()
// from any thread ends in exactly one onCanceled, and a throwing callback ends in onFailed.
package org.chromium.net.impl;

import android.util.Log;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

class JavaUrlRequest extends ExperimentalUrlRequest {
    private static final String TAG = "JavaUrlRequest";

    private enum State { NOT_STARTED, STARTED, AWAITING_FOLLOW_REDIRECT, AWAITING_READ, READING, DONE }

    private interface CallbackCall {
        void run() throws Exception;
    }

    private final JavaCronetEngine mEngine;
    private final List<Map.Entry<String, String>> mHeaders;
    private final UploadDataProvider mUploadDataProvider;
    private final Executor mUploadExecutor;
    private final UrlRequest.Callback mCallback;
    private final Executor mExecutor;
    private final Object mCallbackLock = new Object();
    private final AtomicBoolean mTerminal = new AtomicBoolean(false);
    private final List<String> mUrlChain = new ArrayList<>();

    private State mState = State.NOT_STARTED;
    private String mMethod;
    private boolean mSendBody;
    private String mPendingRedirectUrl;
    private boolean mBodyDropped;
    private volatile HttpURLConnection mConnection;
    private volatile InputStream mResponseStream;
    private volatile JavaUrlResponseInfo mResponseInfo;

    JavaUrlRequest(JavaCronetEngine engine, String url, String method, List<Map.Entry<String, String>> headers,
            UploadDataProvider uploadDataProvider, Executor uploadExecutor, UrlRequest.Callback callback,
            Executor executor) {
        mEngine = engine;
        mUrlChain.add(url);
        mMethod = method;
        mHeaders = new ArrayList<>(headers);
        mUploadDataProvider = uploadDataProvider;
        mUploadExecutor = uploadExecutor;
        mSendBody = uploadDataProvider != null;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public void start() {
        synchronized (this) {
            if (mState != State.NOT_STARTED) {
                throw new IllegalStateException("Request is already started.");
            }
            mState = State.STARTED;
        }
        if (mTerminal.get()) {
            return;
        }
        work(this::openHop);
    }

    @Override
    public void followRedirect() {
        synchronized (this) {
            if (mState != State.AWAITING_FOLLOW_REDIRECT) {
                throw new IllegalStateException("No redirect to follow.");
            }
            mState = State.STARTED;
        }
        final int status = mResponseInfo.getHttpStatusCode();
        // 303, and 301/302 after a POST, continue as GET without a body.
        if ((status == 303 && !"HEAD".equals(mMethod))
                || ((status == 301 || status == 302) && "POST".equals(mMethod))) {
            mMethod = "GET";
            mBodyDropped = mSendBody;
            mSendBody = false;
        }
        mUrlChain.add(mPendingRedirectUrl);
        mPendingRedirectUrl = null;
        work(this::openHop);
    }

    @Override
    public void read(final ByteBuffer buffer) {
        if (buffer.position() >= buffer.limit()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        synchronized (this) {
            if (mState != State.AWAITING_READ) {
                throw new IllegalStateException("Unexpected read attempt.");
            }
            mState = State.READING;
        }
        work(() -> readInto(buffer));
    }

    @Override
    public void cancel() {
        if (!mTerminal.compareAndSet(false, true)) {
            return;
        }
        final UrlResponseInfo info = mResponseInfo;
        finish();
        postTerminal(() -> mCallback.onCanceled(this, info));
    }

    @Override
    public boolean isDone() {
        return mTerminal.get();
    }

    @Override
    public void getStatus(final StatusListener listener) {
        final int status;
        synchronized (this) {
            if (mTerminal.get()) {
                status = Status.INVALID;
            } else if (mState == State.READING || mState == State.STARTED) {
                status = mState == State.READING ? Status.READING_RESPONSE : Status.WAITING_FOR_RESPONSE;
            } else {
                status = Status.IDLE;
            }
        }
        post(() -> listener.onStatus(status));
    }

    // ---- worker side ----

    private interface Work {
        void run() throws IOException;
    }

    private void work(final Work work) {
        try {
            mEngine.getWorkers().execute(() -> {
                if (mTerminal.get()) {
                    return;
                }
                try {
                    work.run();
                } catch (IOException e) {
                    fail(JavaNetworkException.from(e, mResponseInfo != null));
                } catch (RuntimeException e) {
                    fail(new JavaNetworkException("Exception in CronetUrlRequest: " + e, e,
                            JavaNetworkException.ERROR_OTHER, -2));
                }
            });
        } catch (RejectedExecutionException e) {
            fail(new JavaNetworkException("Engine is shut down", e, JavaNetworkException.ERROR_OTHER, -2));
        }
    }

    private void openHop() throws IOException {
        final String url = mUrlChain.get(mUrlChain.size() - 1);
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        mConnection = connection;
        if (mTerminal.get()) {
            connection.disconnect();
            return;
        }
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(mMethod);
        boolean hasUserAgent = false;
        for (Map.Entry<String, String> header : mHeaders) {
            if (mBodyDropped && "Content-Type".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            hasUserAgent |= "User-Agent".equalsIgnoreCase(header.getKey());
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        if (!hasUserAgent) {
            connection.setRequestProperty("User-Agent", mEngine.getUserAgent());
        }
        if (mSendBody) {
            upload(connection);
        }

        final int status = connection.getResponseCode();
        final List<Map.Entry<String, String>> headers = new ArrayList<>();
        for (int i = 0; ; i++) {
            final String value = connection.getHeaderField(i);
            if (value == null) {
                break;
            }
            final String key = connection.getHeaderFieldKey(i);
            if (key != null) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
            }
        }
        final JavaUrlResponseInfo info =
                new JavaUrlResponseInfo(mUrlChain, status, connection.getResponseMessage(), headers);
        mResponseInfo = info;

        final String location = connection.getHeaderField("Location");
        if (isRedirect(status) && location != null) {
            final String newLocation = new URL(new URL(url), location).toString();
            connection.disconnect();
            synchronized (this) {
                mState = State.AWAITING_FOLLOW_REDIRECT;
                mPendingRedirectUrl = newLocation;
            }
            postCallback(() -> mCallback.onRedirectReceived(this, info, newLocation));
            return;
        }

        // Error statuses are responses too: their body comes from the error stream.
        mResponseStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        synchronized (this) {
            mState = State.AWAITING_READ;
        }
        postCallback(() -> mCallback.onResponseStarted(this, info));
    }

    private static boolean isRedirect(int status) {
        return status == 300 || status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * The body is read from wherever the provider currently stands, because this stub never calls
     * UploadDataProvider.rewind when a 307 or 308 redirect resends the body, unlike Cronet, which
     * rewinds the provider before sending the body again.
     */
    private void upload(HttpURLConnection connection) throws IOException {
        final long length = mUploadDataProvider.getLength();
        connection.setDoOutput(true);
        if (length >= 0) {
            connection.setFixedLengthStreamingMode(length);
        } else {
            connection.setChunkedStreamingMode(8192);
        }
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        final UploadDataSink sink = new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                results.add(finalChunk);
            }

            @Override
            public void onReadError(Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRewindSucceeded() {
                results.add(Boolean.FALSE);
            }

            @Override
            public void onRewindError(Exception exception) {
                results.add(exception);
            }
        };
        final ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
        final byte[] bytes = new byte[8192];
        long written = 0;
        try (OutputStream out = connection.getOutputStream()) {
            while (length < 0 || written < length) {
                buffer.clear();
                mUploadExecutor.execute(() -> {
                    try {
                        mUploadDataProvider.read(sink, buffer);
                    } catch (Exception e) {
                        sink.onReadError(e);
                    }
                });
                final Object result;
                try {
                    result = results.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (result instanceof Exception) {
                    throw new IOException("Exception received from UploadDataProvider", (Exception) result);
                }
                buffer.flip();
                final int count = buffer.remaining();
                buffer.get(bytes, 0, count);
                out.write(bytes, 0, count);
                written += count;
                if (length < 0 && (Boolean) result) {
                    break;
                }
            }
        }
    }

    private void readInto(ByteBuffer buffer) throws IOException {
        final InputStream stream = mResponseStream;
        final int size = buffer.remaining();
        final int count = stream == null ? -1 : stream.read(readArray(size), 0, size);
        if (count < 0) {
            // A body that ends before its Content-Length is a failed transfer, as in Cronet.
            final long expected = contentLength();
            if (expected >= 0 && mResponseInfo.getReceivedByteCount() < expected) {
                fail(new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_CONTENT_LENGTH_MISMATCH",
                        null, JavaNetworkException.ERROR_OTHER, -354));
                return;
            }
            if (mTerminal.compareAndSet(false, true)) {
                final JavaUrlResponseInfo info = mResponseInfo;
                finish();
                postTerminal(() -> mCallback.onSucceeded(this, info));
            }
            return;
        }
        buffer.put(mReadArray, 0, count);
        mResponseInfo.addReceivedBytes(count);
        synchronized (this) {
            mState = State.AWAITING_READ;
        }
        final JavaUrlResponseInfo info = mResponseInfo;
        postCallback(() -> mCallback.onReadCompleted(this, info, buffer));
    }

    private byte[] mReadArray = new byte[0];

    private long contentLength() {
        final List<String> values = mResponseInfo.getAllHeaders().get("Content-Length");
        if (values == null || values.isEmpty() || "HEAD".equals(mMethod)) {
            return -1;
        }
        try {
            return Long.parseLong(values.get(0).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private byte[] readArray(int size) {
        if (mReadArray.length < size) {
            mReadArray = new byte[size];
        }
        return mReadArray;
    }

    // ---- endings and callback delivery ----

    private void fail(CronetException error) {
        if (!mTerminal.compareAndSet(false, true)) {
            return;
        }
        final UrlResponseInfo info = mResponseInfo;
        finish();
        postTerminal(() -> mCallback.onFailed(this, info, error));
    }

    /**
     * Ends the transfer: aborts blocking I/O and releases the connection and upload data.
     */
    private void finish() {
        synchronized (this) {
            mState = State.DONE;
        }
        final HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
        final InputStream stream = mResponseStream;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException | RuntimeException ignored) {
                // The connection is gone either way.
            }
        }
        if (mUploadDataProvider != null) {
            try {
                mUploadDataProvider.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close upload data provider", e);
            }
        }
    }

    /**
     * A callback that is skipped once the request has ended; if it throws, the request fails.
     */
    private void postCallback(final CallbackCall call) {
        post(() -> {
            if (mTerminal.get()) {
                return;
            }
            try {
                call.run();
            } catch (Throwable t) {
                fail(new JavaCallbackException("Exception received from UrlRequest.Callback", t));
            }
        });
    }

    private void postTerminal(final Runnable call) {
        post(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                Log.e(TAG, "Exception in a final UrlRequest.Callback method", t);
            }
        });
    }

    /**
     * In this stub a callback the executor rejects is only logged and then lost, whereas Cronet
     * fails the request with a CronetException when the callback executor rejects a task.
     */
    private void post(final Runnable runnable) {
        try {
            mExecutor.execute(() -> {
                synchronized (mCallbackLock) {
                    runnable.run();
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Callback executor rejected a callback", e);
        }
    }
}
