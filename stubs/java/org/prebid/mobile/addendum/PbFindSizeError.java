// Stand-in for the Prebid Mobile SDK's PbFindSizeError: why the creative size was not found. Own
// code written from the project's callers.
package org.prebid.mobile.addendum;

public final class PbFindSizeError {

    private final int code;
    private final String description;

    public PbFindSizeError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
