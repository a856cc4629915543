// Stand-in (part of the JavaCronetProvider stand-in): the response of one hop. The header map
// ignores the case of names, as Cronet's does.
package org.chromium.net.impl;

import org.chromium.net.UrlResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Copies the URL chain and headers into unmodifiable lists and groups header values by name, in
 * arrival order, in a case-insensitive sorted map.
 */
class JavaUrlResponseInfo extends UrlResponseInfo {
    private final List<String> mUrlChain;
    private final int mHttpStatusCode;
    private final String mHttpStatusText;
    private final List<Map.Entry<String, String>> mHeaders;
    private final Map<String, List<String>> mHeaderMap;
    private volatile long mReceivedByteCount;

    JavaUrlResponseInfo(List<String> urlChain, int httpStatusCode, String httpStatusText,
            List<Map.Entry<String, String>> headers) {
        mUrlChain = Collections.unmodifiableList(new ArrayList<>(urlChain));
        mHttpStatusCode = httpStatusCode;
        mHttpStatusText = httpStatusText != null ? httpStatusText : "";
        mHeaders = Collections.unmodifiableList(new ArrayList<>(headers));
        TreeMap<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> header : headers) {
            List<String> values = map.get(header.getKey());
            if (values == null) {
                values = new ArrayList<>();
                map.put(header.getKey(), values);
            }
            values.add(header.getValue());
        }
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        mHeaderMap = Collections.unmodifiableMap(map);
    }

    void addReceivedBytes(long count) {
        mReceivedByteCount += count;
    }

    @Override
    public String getUrl() {
        return mUrlChain.get(mUrlChain.size() - 1);
    }

    @Override
    public List<String> getUrlChain() {
        return mUrlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    @Override
    public String getHttpStatusText() {
        return mHttpStatusText;
    }

    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        return mHeaders;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        return mHeaderMap;
    }

    @Override
    public boolean wasCached() {
        // This value and the protocol below are fixed in this stub; Cronet reports whether the
        // cache served the response and which protocol was actually negotiated.
        return false;
    }

    @Override
    public String getNegotiatedProtocol() {
        return "http/1.1";
    }

    @Override
    public String getProxyServer() {
        return ":0";
    }

    @Override
    public long getReceivedByteCount() {
        return mReceivedByteCount;
    }

    @Override
    public String toString() {
        return "UrlResponseInfo{url=" + getUrl() + ", status=" + mHttpStatusCode + " " + mHttpStatusText
                + ", headers=" + mHeaders + ", receivedBytes=" + mReceivedByteCount + "}";
    }
}
