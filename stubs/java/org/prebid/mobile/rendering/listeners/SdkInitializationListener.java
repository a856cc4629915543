// Stand-in for the Prebid Mobile SDK's SdkInitializationListener: onInitializationComplete
// receives the initialization status; onSdkFailedToInit (with the error) and onSdkInit are the
// older callbacks, which do nothing unless a listener overrides them. Own code written from the
// project's callers.
package org.prebid.mobile.rendering.listeners;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.exceptions.InitError;

public interface SdkInitializationListener {

    void onInitializationComplete(InitializationStatus status);

    default void onSdkFailedToInit(InitError error) {
    }

    default void onSdkInit() {
    }
}
