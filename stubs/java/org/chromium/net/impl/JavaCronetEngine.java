// Stand-in (part of the JavaCronetProvider stand-in): an engine whose requests run on worker
// threads over HttpURLConnection. Bidirectional streams are not supported.
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

class JavaCronetEngine extends ExperimentalCronetEngine {
    static final String VERSION = "143.7445.0-java";

    private final String mUserAgent;
    private final ExecutorService mWorkers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "JavaCronetEngine worker");
        thread.setDaemon(true);
        return thread;
    });

    JavaCronetEngine(String userAgent) {
        mUserAgent = userAgent;
    }

    String getUserAgent() {
        return mUserAgent;
    }

    Executor getWorkers() {
        return mWorkers;
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + VERSION;
    }

    @Override
    public void shutdown() {
        mWorkers.shutdown();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        // null for every protocol: the platform's own handlers are used.
        return protocol -> null;
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(
            String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported");
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(
            String url, UrlRequest.Callback callback, Executor executor) {
        return new JavaUrlRequestBuilder(this, url, callback, executor);
    }
}
