// Stand-in (part of the JavaCronetProvider stand-in): collects a request's method, headers and
// upload data.
package org.chromium.net.impl;

import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stores the URL, callback and executors, then collects method, headers and upload provider;
 * build() demands a Content-Type header, matched case-insensitively, when there is a body, and
 * sends POST for a body without a method, otherwise GET.
 */
class JavaUrlRequestBuilder extends ExperimentalUrlRequest.Builder {
    private final JavaCronetEngine mEngine;
    private final String mUrl;
    private final UrlRequest.Callback mCallback;
    private final Executor mExecutor;
    private String mMethod;
    private final List<Map.Entry<String, String>> mHeaders = new ArrayList<>();
    private UploadDataProvider mUploadDataProvider;
    private Executor mUploadExecutor;

    JavaUrlRequestBuilder(JavaCronetEngine engine, String url, UrlRequest.Callback callback, Executor executor) {
        if (url == null || callback == null || executor == null) {
            throw new NullPointerException("URL, callback and executor are required");
        }
        mEngine = engine;
        mUrl = url;
        mCallback = callback;
        mExecutor = executor;
    }

    @Override
    public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
        if (method == null) {
            throw new NullPointerException("Method is required.");
        }
        mMethod = method;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
        if (header == null || value == null) {
            throw new NullPointerException("Invalid header.");
        }
        mHeaders.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder disableCache() {
        // Nothing is recorded here or in setPriority and allowDirectExecutor, so these settings do
        // nothing in this stub; in Cronet they change how the request runs.
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setPriority(int priority) {
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
        if (uploadDataProvider == null || executor == null) {
            throw new NullPointerException("Upload data provider and executor are required.");
        }
        mUploadDataProvider = uploadDataProvider;
        mUploadExecutor = executor;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder allowDirectExecutor() {
        return this;
    }

    @Override
    public ExperimentalUrlRequest build() {
        if (mUploadDataProvider != null && mMethod == null) {
            mMethod = "POST";
        }
        if (mUploadDataProvider != null) {
            boolean hasContentType = false;
            for (Map.Entry<String, String> header : mHeaders) {
                hasContentType |= "Content-Type".equalsIgnoreCase(header.getKey());
            }
            if (!hasContentType) {
                throw new IllegalArgumentException("Requests with upload data must have a Content-Type.");
            }
        }
        return new JavaUrlRequest(mEngine, mUrl, mMethod != null ? mMethod : "GET", mHeaders,
                mUploadDataProvider, mUploadExecutor, mCallback, mExecutor);
    }
}
