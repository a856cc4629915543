// Stand-in for Cronet's pure-Java fallback provider (org.chromium.net.impl.JavaCronetProvider),
// which is not served on Maven Central. Own code: a small engine that does real HTTP over
// java.net.HttpURLConnection, with only what the project calls.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new JavaCronetEngineBuilder(mContext));
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return JavaCronetEngine.VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
