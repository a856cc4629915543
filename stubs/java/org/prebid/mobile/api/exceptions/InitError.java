// Stand-in for the Prebid Mobile SDK's InitError: why SDK initialization failed. Own code written
// from the project's callers.
package org.prebid.mobile.api.exceptions;

public class InitError {

    private final String error;

    public InitError(String error) {
        this.error = error;
    }
}
