package fi.almenex.prebid_integration;

import listeners.ListenerCallbacks;

import callbacks.Callback;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.exceptions.InitError;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

/**
 * Relays SDK initialization callbacks to shared handlers, carrying the event manager and callback
 * they need.
 */
public final class PrebidInitListener implements SdkInitializationListener {

    public final PrebidEventManager eventManager;

    public final Callback callback;

    public PrebidInitListener(PrebidEventManager eventManager, Callback callback) {
        this.eventManager = eventManager;
        this.callback = callback;
    }

    @Override
    public void a(InitError e) {
        ListenerCallbacks.onInitError(this, e);
    }

    @Override
    public void b() {
        ListenerCallbacks.onInit(this);
    }

    /**
     * Status updates go to the event manager together with this listener's callback, not through
     * ListenerCallbacks.
     */
    @Override
    public final void c(InitializationStatus status) {
        PrebidEventManager.onInitSdkStatus(this.eventManager, this.callback, status);
    }
}
