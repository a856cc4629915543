// Stand-in (part of the JavaCronetProvider stand-in): the builder behind CronetEngine.Builder.
// Pins, cache, QUIC and the like are accepted and have no effect; the engine speaks plain
// HTTP/1.1 through HttpURLConnection.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.Date;
import java.util.Set;

class JavaCronetEngineBuilder extends ICronetEngineBuilder {
    private final Context mContext;
    private String mUserAgent;

    JavaCronetEngineBuilder(Context context) {
        mContext = context;
    }

    /**
     * Nothing is checked here, unlike Cronet's builder, which throws NullPointerException for a
     * null host name, pin set or expiration date, and IllegalArgumentException for a malformed
     * host name or a pin that is not 32 bytes long.
     */
    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256,
            boolean includeSubdomains, Date expirationDate) {
        return this;
    }

    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        return mContext.getPackageName() + " Cronet/" + JavaCronetEngine.VERSION;
    }

    @Override
    public ExperimentalCronetEngine build() {
        return new JavaCronetEngine(mUserAgent != null ? mUserAgent : getDefaultUserAgent());
    }
}
