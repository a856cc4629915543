// Stand-in (part of the JavaCronetProvider stand-in): a network failure with Cronet's error
// codes, mapped from the java.net exception that caused it.
package org.chromium.net.impl;

import org.chromium.net.NetworkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

class JavaNetworkException extends NetworkException {
    private final int mErrorCode;
    private final int mInternalErrorCode;

    JavaNetworkException(String message, Throwable cause, int errorCode, int internalErrorCode) {
        super(message, cause);
        mErrorCode = errorCode;
        mInternalErrorCode = internalErrorCode;
    }

    static JavaNetworkException from(IOException e, boolean connected) {
        final String message = String.valueOf(e.getMessage());
        if (e instanceof UnknownHostException) {
            return new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_NAME_NOT_RESOLVED", e,
                    ERROR_HOSTNAME_NOT_RESOLVED, -105);
        }
        if (e instanceof ConnectException) {
            return new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_CONNECTION_REFUSED", e,
                    ERROR_CONNECTION_REFUSED, -102);
        }
        if (e instanceof NoRouteToHostException) {
            return new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_ADDRESS_UNREACHABLE", e,
                    ERROR_ADDRESS_UNREACHABLE, -109);
        }
        if (e instanceof SocketTimeoutException) {
            return connected
                    ? new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_TIMED_OUT", e, ERROR_TIMED_OUT, -7)
                    : new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_CONNECTION_TIMED_OUT", e,
                            ERROR_CONNECTION_TIMED_OUT, -118);
        }
        if (message.toLowerCase().contains("reset")) {
            return new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_CONNECTION_RESET", e,
                    ERROR_CONNECTION_RESET, -101);
        }
        return new JavaNetworkException("Exception in CronetUrlRequest: net::ERR_FAILED (" + message + ")", e,
                ERROR_OTHER, -2);
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public int getCronetInternalErrorCode() {
        return mInternalErrorCode;
    }

    /**
     * Only these three codes count as retryable in this stub, whereas Cronet's NetworkException
     * also answers true for ERROR_NETWORK_CHANGED and ERROR_CONNECTION_CLOSED, so an instance
     * built with either of those codes answers false here.
     */
    @Override
    public boolean immediatelyRetryable() {
        switch (mErrorCode) {
            case ERROR_TIMED_OUT:
            case ERROR_CONNECTION_TIMED_OUT:
            case ERROR_CONNECTION_RESET:
                return true;
            default:
                return false;
        }
    }
}
