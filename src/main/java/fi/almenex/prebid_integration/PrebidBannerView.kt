package fi.almenex.prebid_integration

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.Signals
import org.prebid.mobile.addendum.AdViewUtils
import org.prebid.mobile.addendum.PbFindSizeError

/**
 * A view that displays a Prebid banner ad integrated with Google Ad Manager (GAM).
 * This class handles the setup, loading, and lifecycle of a banner ad using Prebid for header bidding
 * and then rendering the winning bid through a GAM AdManagerAdView.
 *
 * @property data The ad data containing configuration for the banner ad.
 */
class PrebidBannerView : View {
    /**
     * Stays null when the ad unit id's last path segment has no entry in androidPrebidAdUnits, so
     * every Prebid call below is skipped and only the GAM request runs.
     */
    private var adUnit: BannerAdUnit? = null
    var gamBannerView: AdManagerAdView? = null
        private set
    internal lateinit var data: PrebidAdData
    private lateinit var adSizes: List<Map<String, Long>>

    /**
     * Constructs a [PrebidBannerView] instance and initializes the Prebid banner setup.
     *
     * @param context The context in which the view is running.
     * @param data The [PrebidAdData] object containing banner configuration.
     */
    constructor(context: Context, data: PrebidAdData) : super(context) {
        this.data = data
        // Must be assigned before setupPrebidBanner, because setupAdUnit and setupGAMBannerView
        // both read adSizes and would throw on an uninitialized lateinit.
        this.adSizes = data.adSizes
        setupPrebidBanner(context)
    }

    /**
     * Views built through these constructors never set data or adSizes and never load an ad, so
     * touching data on them throws.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Creates a listener for GAM events to handle ad loading and sizing.
     *
     * @param adView The [AdManagerAdView] to attach the listener to.
     * @return An [AdListener] instance configured for GAM events.
     */
    private fun createGAMListener(adView: AdManagerAdView): AdListener {
        return object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A zero size tells the Dart side to collapse the slot when no ad was served.
                PrebidEventManager.getInstance().updateSize(SizeEvent(uid = data.uid, height = 0.0, width = 0.0))
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Reports the creative's real size, which can be smaller than the slot reserved
                // for it, and then pins the GAM view to that size so layout matches what Dart was
                // told.
                AdViewUtils.findPrebidCreativeSize(adView, object : AdViewUtils.PbFindSizeListener {
                    override fun success(width: Int, height: Int) {
                        PrebidEventManager.getInstance()
                            .updateSize(SizeEvent(uid = data.uid, height = height.toDouble(), width = width.toDouble()))
                        adView.setAdSizes(AdSize(width, height))
                    }

                    override fun failure(error: PbFindSizeError) {
                        // Falls back to the size GAM chose for the slot, or to 0x0 when there is
                        // none, so the Dart side always receives a size after a load.
                        val adSize: AdSize? = gamBannerView?.getAdSize()
                        if (adSize != null) {
                            PrebidEventManager.getInstance().updateSize(
                                SizeEvent(
                                    uid = data.uid,
                                    height = adSize.height.toDouble(),
                                    width = adSize.width.toDouble()
                                )
                            )
                        } else {
                            PrebidEventManager.getInstance()
                                .updateSize(SizeEvent(uid = data.uid, height = 0.0, width = 0.0))
                        }
                    }
                })
            }
        }
    }

    /**
     * Loads the ad into the [AdManagerAdView].
     * If Prebid is enabled, it first requests a bid from Prebid through the ad unit, if there is one,
     * and then loads the GAM request. Otherwise, it loads a standard GAM request.
     */
    private fun loadAd() {
        val requestBuilder = AdManagerAdRequest.Builder().apply {
            data.customTargetingLists.forEach { (key, value) ->
                addCustomTargeting(key, value)
            }
        }

        val bundle = Bundle().apply {
            // The same correlator goes to every request built from this data, so views that share
            // it are treated as one page view.
            putString("correlator", data.correlator)
        }
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        val request = requestBuilder.build()
        if (data.prebidEnabled && adUnit != null) {
            // The GAM request only goes out inside the Prebid callback, so the bid targeting is
            // attached first; with a null adUnit the plain GAM request is sent, even with Prebid
            // enabled.
            adUnit?.fetchDemand(request) {
                gamBannerView?.loadAd(request)
            }
        } else {
            gamBannerView?.loadAd(request)
        }
    }

    /**
     * Sets up the Prebid [BannerAdUnit] with configuration data.
     * It takes the first ad size as the main size and subsequent sizes as additional sizes.
     */
    private fun setupAdUnit() {
        // Each size map is read in insertion order, first value as width and last as height; for
        // example {width: 300, height: 250} gives 300x250. An empty adSizes list makes first()
        // throw.
        val adUnitSize: Pair<Int, Int> = adSizes
            .first()
            .let { it.values.first().toInt() to it.values.last().toInt() }

        // Takes the last path segment of the GAM ad unit id as the key; for example
        // "/123/news/top" looks up "top".
        val adUnitKey = data.adUnitId.split('/').last()
        val configId = data.androidPrebidAdUnits[adUnitKey]

        adUnit = if (configId != null) {
            BannerAdUnit(configId, adUnitSize.first, adUnitSize.second)
        } else null

        // Adding the rest of the ad sizes to create the prebid ad request
        adSizes.drop(1).map { map -> map.values.first().toInt() to map.values.last().toInt() }
            .forEach { (width, height) ->
                adUnit?.addAdditionalSize(width, height)
            }

        // Setting the api type for Prebid
        val parameters = BannerParameters().apply {
            // Declares which creative APIs this banner supports so bidders can return matching
            // creatives.
            setApi(
                listOf(
                    Signals.Api.MRAID_3,
                    Signals.Api.MRAID_2,
                    Signals.Api.MRAID_1,
                    Signals.Api.OMID_1
                )
            )
        }

        // Passing the api type to the ad unit
        adUnit?.setBannerParameters(parameters)
    }

    /**
     * Sets up the Google Ad Manager (GAM) banner view.
     * This involves creating an [AdManagerAdView] instance, setting its ad unit ID and supported ad sizes,
     * and attaching a listener.
     *
     * @param context The context to use for creating the [AdManagerAdView].
     */
    private fun setupGAMBannerView(context: Context) {
        val bannerView = AdManagerAdView(context)
        bannerView.adUnitId = data.adUnitId
        // Unlike Prebid, GAM receives all sizes, including the first one.
        val gamAdSizes: Array<AdSize> = adSizes
            .map { it.values.first().toInt() to it.values.last().toInt() }
            .map { (width, height) -> AdSize(width, height) }
            .toTypedArray()
        bannerView.setAdSizes(*gamAdSizes)
        bannerView.adListener = createGAMListener(bannerView)
        gamBannerView = bannerView
    }

    /**
     * Initializes the Prebid banner ad view.
     * This is the main setup method called from the constructor.
     * It orchestrates the setup of the ad unit, GAM view, targeting parameters, and loads the ad.
     *
     * @param context The context to use for setting up the views.
     */
    private fun setupPrebidBanner(context: Context) {
        // Order matters: the GAM view must exist before loadAd, and targeting must be set before
        // the Prebid request reads it.
        setupAdUnit()
        setupGAMBannerView(context)
        setupTargeting()
        loadAd()
    }

    /**
     * Configures the Prebid SDK's targeting parameters.
     * This includes setting the app's store URL, domain, and any custom targeting key-value pairs.
     */
    private fun setupTargeting() {
        // TargetingParams is global, so every banner overwrites the values set by the previous
        // one.
        org.prebid.mobile.TargetingParams.setBundleName(context.packageName)
        org.prebid.mobile.TargetingParams.setOmidPartnerName("Google")
        org.prebid.mobile.TargetingParams.setOmidPartnerVersion("244315000.244315000")
        org.prebid.mobile.TargetingParams.setStoreUrl(data.googlePlayUrl)
        org.prebid.mobile.TargetingParams.setDomain(data.domain)
        for (item in data.customTargetingLists.entries) {
            // List values are sent to Prebid as one comma-joined string, for example ["a","b"]
            // becomes "a,b".
            org.prebid.mobile.TargetingParams.addExtData(item.key, item.value.joinToString(","))
        }
    }

}
