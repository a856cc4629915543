package fi.selbenix.common.privacypolicy

import android.view.View

/**
 * Presentation helper for consent management platform (CMP) for apps.
 *
 *
 * Called by common to request that the actual app shows/removes views that are required by the
 * CMP presentation.
 */
interface CmpPresentationHelper {
    /**
     * Request that the parameter [view] is displayed
     */
    fun showView(view: View)

    /**
     * Request that the parameter [view] is removed / not shown any more
     */
    fun removeView(view: View)
}
