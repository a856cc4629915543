package fi.selbenix.common

import android.content.Context

/**
 * An AdViewProvider is the means of the adaptation layer between the outside world and the ad provider itself.
 * It shall render a view that lets the outside world interact with a generic ad provider without needing to know anything about that ad provider.
 * It shall also manage a lifecycle of this view.
 */
interface AdViewProvider {
    /**
     * The context used by the ad view for displaying advertisements
     */
    var context: Context?

    /**
     * Ad provider-specific identifier
     */
    fun getId() : String

    /**
     * Makes the ad provider create the AdViewContainer that will be used as the UI for presenting ads. If the provided AdViewContainer
     * is not used for display after load and until not disposed, all internal streams and activity has to be stopped.
     * An empty view is not OK for this. If the ad fails to load or it fails to render an AdViewContainer
     * implementation must return a container with a valid view and waits until load is called to signal the issue via over the callback in load.
     * Only one active instance is tracked at a time, meaning after the instance is destroyed, no further callbacks/events are expected to be emitted
     * This method can be called only after adData is delivered in the current ad tag.
     * availableWidth / availableHeight parameters can be used by the provider to help select the appropriate ad (if there are multiple formats etc.)
     *
     * @param adData The provider-specific ad data
     * @param availableWidth The context determining how much width the view can take up
     * @param availableHeight The context determining how much height the view can take up
     */
    fun createAdView(adData: String, availableWidth: Int, availableHeight: Int): AdViewContainer

    /**
     * Supply an IAB consent string for this partner.
     */
    var iabConsentString: String?

    /**
     * Supply a US privacy string indicating the consent state of the app in using this partner.
     */
    var usPrivacyConsentString: String?
}
