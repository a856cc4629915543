package fi.almenex.prebid_integration;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.api.exceptions.InitError;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

/**
 * Relays SDK initialization callbacks to shared handlers, carrying the event manager and callback
 * they need. PrebidEventManager.initSdk hands it to the SDK.
 */
public final class PrebidInitListener implements SdkInitializationListener {

    public final PrebidEventManager eventManager;

    public final Function1<Boolean, Unit> callback;

    public PrebidInitListener(PrebidEventManager eventManager, Function1<Boolean, Unit> callback) {
        this.eventManager = eventManager;
        this.callback = callback;
    }

    @Override
    public void onSdkFailedToInit(InitError e) {
        SdkInitializationListener.super.onSdkFailedToInit(e);
    }

    @Override
    public void onSdkInit() {
        SdkInitializationListener.super.onSdkInit();
    }

    /**
     * Status updates go to the event manager together with this listener's callback, not through
     * the listener's default callbacks.
     */
    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        PrebidEventManager.onInitSdkStatus(this.eventManager, this.callback, status);
    }
}
