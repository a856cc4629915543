// Stand-in for the Prebid Mobile SDK's ResultCode: how a demand fetch ended. Own code written from
// the project's callers.
package org.prebid.mobile;

public enum ResultCode {
    INVALID_CONFIG_ID,
    INVALID_SIZE,
    NO_BIDS
}
