// Stand-in for the Prebid Mobile SDK's InitializationStatus: how SDK initialization ended. Own code
// written from the project's callers.
package org.prebid.mobile.api.data;

public enum InitializationStatus {
    SUCCEEDED,
    SERVER_STATUS_WARNING,
    FAILED
}
