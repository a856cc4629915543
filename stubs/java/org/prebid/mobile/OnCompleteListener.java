// Stand-in for the Prebid Mobile SDK's OnCompleteListener: told when a demand fetch is done. Own
// code written from the project's callers.
package org.prebid.mobile;

public interface OnCompleteListener {
    void onComplete(ResultCode resultCode);
}
