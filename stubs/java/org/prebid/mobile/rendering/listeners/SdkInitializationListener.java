// Stand-in for the Prebid Mobile SDK's SdkInitializationListener (names as the project calls
// them): c receives the initialization status; a (failed, with the error) and b (initialized) are
// the older callbacks, which do nothing unless a listener overrides them. Own code written from
// the project's callers.
package org.prebid.mobile.rendering.listeners;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.exceptions.InitError;

public interface SdkInitializationListener {

    void c(InitializationStatus status);

    default void a(InitError error) {
    }

    default void b() {
    }
}
