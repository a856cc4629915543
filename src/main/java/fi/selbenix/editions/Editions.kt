/*
 * Builds one Editions object that links the edition catalog, on-disk issues, covers, presentation,
 * ads, the Maggio reader and IssueDownloader. Either constructor runs init at once, which builds
 * the parts that need only local storage and preferences, then registers the object in
 * EditionsHolder; a second instance throws. initialize then runs performInit, which refreshes the
 * app config and, on the main scope, builds the catalog-backed providers, gets an AdManager and
 * configures Maggio and IssueDownloader. If any required config value is missing, it reports false
 * and never signals initCompletion, so updateFeed keeps waiting. Callers must construct, then
 * initialize, before using editionProvider, editionProductsProvider or updateFeed.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.setUndeliverableExceptionHandler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.injectEnableCrosswords
import fi.selbenix.editions.internal.service.injectPreplacedAdsMode
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.VariantConfigurator
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Editions {

    /**
     * Set only by the AdManager constructor or by performInit, which creates one from the
     * application and config.richieAppId; if neither applies it stays null and initialization
     * reports false.
     */
    internal var adManager: AdManager? = null
    /**
     * The IssueDownloader config provider reads this field on every call, so a later
     * setConfiguration changes the zoom factor it reports.
     */
    internal var configuration: EditionsConfiguration

    /**
     * A SingleSubject emits at most once; it is signalled only at the end of a fully successful
     * performInit, which lets updateFeed wait on it.
     */
    internal val initCompletion: SingleSubject<Unit> = SingleSubject.create<Unit>()

    private val appId: String
    internal val tokenProvider: TokenProvider

    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Holds the in-flight init result so overlapping performInit calls share one app config update
     * instead of starting a second one.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    /**
     * Null when the AdManager constructor is used; the cover provider's connectivity check then
     * evaluates null != false and treats the device as online.
     */
    internal val application: Application?
    internal val context: Context
    private val analyticsListener: AnalyticsListener?
    private lateinit var preferences: SharedPreferences
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var issuesHashStore: IssuesHashStore
    internal lateinit var appconfigStore: AppconfigStore<EditionsConfig>
    internal lateinit var appdataNetworking: AppdataNetworking
    internal lateinit var onDiskEditionsProvider: OnDiskEditionsProvider
    internal lateinit var onDiskEditionsUpdater: OnDiskEditionsUpdater
    private lateinit var appConfigUpdater: AppConfigUpdater<EditionsConfig>
    internal lateinit var editionUpdater: EditionUpdater
    lateinit var editionProductsProvider: EditionProductsProvider
        internal set
    lateinit var editionCoverProvider: EditionCoverProvider
        private set
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    lateinit var editionPresenter: EditionPresenter
        private set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set
    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set
    lateinit var editionProvider: EditionProvider
        internal set



    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
        appdataNetworking: AppdataNetworking? = null
    ) {
        this.appId = appId
        // Both constructors wrap the given provider the same way, so everything built later
        // receives the UiThreadTokenProvider rather than the raw one.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        // Stores the application context so long-lived components do not hold a shorter-lived
        // context.
        this.context = application.applicationContext
        this.configuration = configuration

        // Must run after all fields above are assigned, because init reads context, adManager and
        // analyticsListener.
        init(appdataNetworking)
    }

    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
        appdataNetworking: AppdataNetworking? = null
    ) {
        this.appId = appId
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = null
        this.context = context
        // With an AdManager already supplied, performInit skips creating one and needs no
        // richieAppId.
        this.adManager = adManager
        this.configuration = configuration

        init(appdataNetworking)
    }

    private fun configureAnalytics() {
        // With no listener, AnalyticsEventWriter is left unconfigured and nothing is forwarded.
        val analyticsListener = analyticsListener ?: return
        AnalyticsEventWriter.INSTANCE.configure(
            true,
            EventSink(analyticsListener),
            null
        )
    }

    internal fun configureEditionsListProvider(
        appConfig: EditionsConfig,
        appdataNetworking: AppdataNetworking
    ): EditionsDatabaseListProvider? {
        // Each missing input returns null: the URL template, the org list or the catalog
        // directory; performInit treats null as a failed initialization.
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = appConfig.editionsOrgs ?: return null
        val issuesListDir =
            DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)?.absolutePath
                ?: return null

        // Every ".json" in the template is replaced, so a template ending in "list.json" yields
        // one ending in "list.sqlite3".
        return EditionsDatabaseListProvider(
            catalogsDatabasePath = issuesListDir,
            editionsIssueListUrlTemplate = editionsIssueListUrlTemplate.replace(".json", ".sqlite3"),
            editionOrgs = editionsOrgs.toList(),
            downloadQueue = appdataNetworking
        )
    }

    internal fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode,
        enableCrosswords: Boolean
    ) {
        // Reads the holder rather than the adManager field, so it must run after
        // AdManagerHolder.configure, as performInit does.
        val adManager = AdManagerHolder.adManager()
        // The !! throws if no display is available for this context.
        val display = AndroidVersionUtils.display(context)!!
        Maggio.configureInstance(adManager, display, context)
        // Preplaced ads are disabled when the placement mode is DYNAMIC.
        injectPreplacedAdsMode(
            Maggio.getInstance(),
            epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC
        )
        injectEnableCrosswords(
            Maggio.getInstance(),
            enableCrosswords
        )
    }

    /**
     * Runs on the filesystem coroutine context and removes every file in the issues JSON directory
     * whose name contains "issues.json", so names like "issues.json.tmp" match too; any exception
     * is swallowed so initialization continues.
     */
    internal suspend fun deleteJsonCatalogs() =
        withContext(CoroutineContexts.fs) {
            try {
                val issuesJsonFileDir =
                    DataStorage.issuesJsonFile(context, StorageOption.INTERNAL)?.parentFile
                issuesJsonFileDir?.let {
                    it.listFiles()?.forEach { file ->
                        if (file.name.contains(
                                "issues.json"
                            )
                        ) {
                            file.delete()
                        }
                    }
                }
            } catch (e: Exception) {
                //NoOp
            }
        }

    private fun init(appdataNetworking: AppdataNetworking?) {
        // The holder check comes before any component is built, and the holder is set only at the
        // end, so an init that throws partway leaves no instance registered.
        setUndeliverableExceptionHandler()
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        // Storage is always internal; the same lambda is shared by the on-disk provider and the
        // disk usage provider so both look in one location.
        val storageLocationProvider: () -> StorageOption = { StorageOption.INTERNAL }

        onDiskEditionsProvider =
            OnDiskEditionsProvider(
                context,
                UiThreadExecutor,
                ExecutorPool.fsExecutor,
                storageLocationProvider
            )

        configureAnalytics()

        // Precedence: the explicit argument, then the networking owned by a supplied AdManager,
        // then a newly created instance.
        this.appdataNetworking = appdataNetworking
            ?: (adManager?.let { AdsPrivateApi.appdataNetworking(it) }
                ?: AppdataNetworkingPrivateApi.createAppdataNetworking(this.context))

        preferences = AndroidVersionUtils.legacyPreferences(context)
        issuesEtagStore = IssuesEtagStore(preferences)
        issuesHashStore = IssuesHashStore(preferences)
        // A separate preferences file from the legacy one, so app config data is kept apart from
        // the etag and hash stores.
        val appconfigPref = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)!!
        appconfigStore = AppconfigStore(
            configClass = EditionsConfig::class.java, appconfigPref
        )
        // The same networking object is passed for two parameters, so it serves both roles the
        // updater needs.
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            this.appdataNetworking,
            this.appdataNetworking,
            appconfigStore,
            appconfigPref,
            NetworkStateProvider(context)
        )

        downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)

        // The last lambda reports whether an id is among the downloaded editions; it rebuilds the
        // id list on every call, so cost grows with the number of downloads.
        editionCoverProvider = EditionCoverProviderImpl(
            this.appdataNetworking,
            context,
            { (application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } != false }) {
            downloadedEditionsProvider.downloadedEditions()
                .map { it.id }.contains(it)
        }

        editionPresenter =
            EditionPresenterImpl(context, onDiskEditionsProvider, downloadedEditionsProvider)

        downloadedEditionsManager = DownloadedEditionsManagerImpl(
            context,
            downloadedEditionsProvider,
            mainThreadExecutor
        )

        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context,
            storageLocationProvider,
            mainThreadExecutor,
            fsBackgroundExecutor
        )

        // Registered last, so the single-instance check above only blocks after a complete init.
        EditionsHolder.instance = this
    }

    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // While an init is pending, later callers get the same subject and share its result.
        initSubject?.let {
            return it
        }

        val subject = SingleSubject.create<Boolean>()
        // The callback's argument is not inspected; success depends only on
        // appconfigStore.appconfig being non-null after the update.
        appConfigUpdater.updateAppConfig {
            Scopes.main.launch {
                val config = appconfigStore.appconfig
                // Every failure path reports false and returns without signalling initCompletion,
                // so no lateinit below is assigned on those paths.
                if (config == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launch
                }

                //Editions
                deleteJsonCatalogs()
                // Old JSON catalogs are deleted before the refresh, because the catalog is now
                // read from the SQLite provider built next.
                onDiskEditionsProvider.refresh()

                val editionsListProvider =
                    configureEditionsListProvider(config, appdataNetworking)
                if (editionsListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launch
                }

                // These catalog-backed providers are assigned only here; reading them before a
                // successful init throws UninitializedPropertyAccessException.
                editionUpdater =
                    EditionUpdater(
                        editionsListProvider,
                        onDiskEditionsProvider
                    )

                editionProvider =
                    EditionProviderImpl(editionsListProvider)

                editionProductsProvider =
                    EditionProductsProviderImpl(editionsListProvider)

                // The casts hold because init assigns exactly these Impl classes to both
                // properties.
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionsListProvider,
                    onDiskEditionsProvider,
                    downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter as EditionPresenterImpl
                )

                //Ads
                if (adManager == null) {
                    // Creating an AdManager needs the Application, which only the first
                    // constructor supplies; the other constructor always provides an AdManager.
                    application?.let {
                        val richieAppId = config.richieAppId
                        if (richieAppId == null) {
                            RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                            subject.onSuccess(false)
                            return@launch
                        }
                        adManager = AdsPrivateApi.createAdManager(
                            it,
                            richieAppId,
                            StorageOption.INTERNAL,
                            appdataNetworking,
                            true
                        )
                        // Marks the new AdManager as using slot ads; a supplied AdManager is left
                        // as it is.
                        adManager?.setUsesSlotAds()
                    }
                }

                // Reached when no AdManager was supplied and creation did not happen.
                if (adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Unable to create AdManager.")
                    subject.onSuccess(false)
                    return@launch
                }

                // Must precede configureMaggio, which reads the AdManager back from this holder.
                AdManagerHolder.configure(adManager!!)

                //Maggio
                val epaperAdPlacementMode = getEpaperAdPlacementMode(config.epaperAdPlacementMode)
                // A missing enableCrosswords in the config turns crosswords off.
                configureMaggio(
                    epaperAdPlacementMode = epaperAdPlacementMode,
                    enableCrosswords = config.enableCrosswords ?: false
                )

                //IssueDownloader
                val priorityVariants =
                    VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
                // Combines the metadata URL, networking, token provider and the device's variant
                // order into the entitlement lookup used by downloads.
                val downloadInfoProvider = DownloadInfoProvider(
                    config.editionsIssueMetadataUrl,
                    appdataNetworking,
                    tokenProvider,
                    priorityVariants
                )
                // The downloader uses internal storage, matching the on-disk provider passed
                // below, so downloaded issues land where the providers look.
                IssueDownloader.INSTANCE.configure(
                    context,
                    StorageOption.INTERNAL,
                    object : IssueDownloader.ConfigProvider {
                        // Debug mode is fixed off here, independent of the app's build type.
                        override fun isDebug(): Boolean = false

                        // Evaluated on each call, so it follows setConfiguration changes.
                        override fun issueMaxZoomFactor(): Float =
                            configuration.maxZoomFactor

                        override fun dataEncryptionKey(): String =
                            config.key.orEmpty()

                        override fun dataEncryptionIv(): String =
                            config.iv.orEmpty()
                    },
                    object : IssueDownloader.EventListener {
                        // Every download and processing event is ignored; download state reaches
                        // callers through onDiskEditionsProvider and the other providers instead.
                        override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                        override fun onDownloadBegan(issueValues: ContentValues) {}
                        override fun onDownloadCompleted(
                            issueValues: ContentValues,
                            duration: Long
                        ) {
                        }

                        override fun onDownloadFailed(issueValues: ContentValues) {}
                        override fun onDownloadResumed(issueValues: ContentValues) {}
                        override fun onDownloadCancelled(issueValues: ContentValues) {}
                        override fun onProcessingCompleted(issueValues: ContentValues) {}
                        override fun onProcessingResumed(issueValues: ContentValues) {}
                        override fun onProcessingStopped(issueValues: ContentValues) {}
                    },
                    { _, _ -> },
                    {},
                    onDiskEditionsProvider,
                    downloadInfoProvider
                )

                // initCompletion is signalled only on the fully successful path, and before
                // subject, so anything waiting on it (such as updateFeed) sees every lateinit
                // provider assigned.
                initCompletion.onSuccess(Unit)
                // Reported after initCompletion, so a completion callback that calls updateFeed
                // finds initCompletion already signalled.
                subject.onSuccess(true)
            }
        }
        // Stored so overlapping calls return this subject until the returned Single terminates.
        initSubject = subject
        // Clearing on termination lets a call after a failed init start a new attempt; a
        // successful init is blocked earlier by initialize.
        return subject.doFinally {
            initSubject = null
        }
    }

    fun initialize(completion: (Boolean) -> Unit) {
        // Once initCompletion has a value, further calls return without invoking completion at
        // all, so callers must not rely on completion firing on repeated calls.
        if (initCompletion.hasValue()) {
            Log.warn { "Editions has already been initialized." }
            return
        }
        // Only the success value is handled; failure paths still call completion, with false.
        performInit().subscribeBy {
            completion(it)
        }
    }

    fun setConfiguration(configuration: EditionsConfiguration) {
        // Affects later reads, such as the zoom factor IssueDownloader requests; components that
        // already copied values are not updated here.
        this.configuration = configuration
    }

    fun updateFeed(completion: (Boolean) -> Unit) {
        // Waits for a successful init; if initialization fails, initCompletion never emits and
        // completion is never called. Completion always reports true once updateEditions calls
        // back.
        initCompletion.subscribeBy {
            // Runs only after a successful init has assigned editionUpdater; each call to
            // updateFeed subscribes separately and triggers its own update.
            editionUpdater.updateEditions {
                completion(true)
            }
        }
    }
}
