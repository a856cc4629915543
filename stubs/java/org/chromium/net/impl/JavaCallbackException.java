// Stand-in (part of the JavaCronetProvider stand-in): the failure reported when a
// UrlRequest.Callback method throws.
package org.chromium.net.impl;

import org.chromium.net.CallbackException;

class JavaCallbackException extends CallbackException {
    JavaCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
