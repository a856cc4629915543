package fi.selbenix.common.privacypolicy

import android.view.View

/**
 * Class to hold the [CmpPresentationHelper], forwards all methods directly to the contained
 * instance, if one is set.
 */
object CmpPresentationHelperHolder : CmpPresentationHelper {
    /**
     * CMP presentation helper used by common.
     */
    var presentationHelper: CmpPresentationHelper? = null

    /**
     * Does nothing while no helper is set, so calls made before the app registers one are dropped.
     */
    override fun showView(view: View) {
        presentationHelper?.showView(view)
    }

    override fun removeView(view: View) {
        presentationHelper?.removeView(view)
    }
}
