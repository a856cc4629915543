package fi.selbenix.common

import android.view.View

/**
 * An AdViewContainer may be handed out by implementers of the AdViewProvider interface to display an ad provider's input.
 * In case of a static ad, the view and the container are the same. However, some ad providers can get pretty complicated with what they
 * render or handle, so this interface aims to abstract the state or handling a view is in from the ad provider implementer as possible.
 */
interface AdViewContainer {
    /**
     * This method is called on the container when it becomes a candidate for loading data and rendering an ad
     *
     * @param callback Invoke this when the content is loaded.
     */
    fun load(callback: (() -> Unit))

    /**
     * The view representing this ad. May be available only after load(callback) was called
     */
    fun getView(): View

    /**
     * Set this container up in a way that the element is usable and accesible, for example display an element, track stats, animate appearance etc.
     */
    fun didAppear()

    /**
     * This container is going to disappear i.e. out of view.
     * Have some way of this container getting into the correct state i.e. not animate stuff if it is not visible, etc.
     */
    fun didDisappear()

    /**
     * Called on the container's destruction. No other calls are expected to be sent to it then.
     */
    fun dispose()

    /**
     * Go and fetch necessary assets (like a video, preload some content for HTML content etc).
     * Make sure not to initiate any rendering performance-heavy calls
     *
     * @param callback Invoke this after the container knows that it will be able to show something except for network failure
     */
    fun preload(callback: (() -> Unit)?)
}
