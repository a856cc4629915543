/*
 * Flutter platform view that builds a PrebidBannerView from list-shaped creation args and shows
 * only that banner's inner GAM view. The ad request starts while the banner is being constructed.
 * dispose destroys the GAM view and drops the banner.
 */
package fi.almenex.prebid_integration

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import io.flutter.plugin.platform.PlatformView

class PrebidView(private val context: Context, id: Int, args: Any?) :
    PlatformView {
    private var bannerView: PrebidBannerView?

    init {
        bannerView = null
        // Non-list args leave bannerView null, so no ad is requested and getView falls back to an
        // empty View.
        if (args is List<*>) {
            val data = PrebidAdData.fromList(args)
            bannerView = PrebidBannerView(
                context,
                data
            )
        }
    }

    override fun dispose() {
        bannerView?.gamBannerView?.destroy()
        bannerView = null
    }

    override fun getView(): View {
        // After dispose this also returns a new empty View.
        return bannerView?.gamBannerView ?: View(context)
    }

    @SuppressLint("NewApi")
    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)
    }

    @SuppressLint("NewApi")
    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }

    @SuppressLint("NewApi")
    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }
}
