// Stand-in for the Google Mobile Ads SDK's LoadAdError: why an ad did not load. Own code written
// from the project's callers.
package com.google.android.gms.ads;

/**
 * Has no getCode or getMessage, unlike the SDK's LoadAdError.
 */
public final class LoadAdError {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
