/*
 * Wraps one Editions instance as a process-wide singleton and exposes its feed, download, cover,
 * open and delete operations through callbacks, forwarding download progress and analytics to a
 * RichieIntegrationEventApi. initializeEditions has to run first: it opens the token preferences,
 * adopts an instance from EditionsHolder or builds a new Editions whose token provider reads the
 * stored token, and reports success only after a feed refresh. Running downloads are tracked per
 * edition id in two maps, so a second request for the same edition is refused and a cancel can
 * answer the waiting caller. Activity callbacks keep a weak activity reference for opening
 * editions and a background flag that silences outgoing events.
 */
package fi.almenex.richie_integration

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.EditionsHolder
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.OpenError
import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

/**
 * Instances come only from the companion; only those companion accessors are synchronized, while
 * the maps and flags below are plain fields.
 */
class RichieSessionManager private constructor() {

    private var _editions: Editions? = null
    private var _eventApi: RichieIntegrationEventApi? = null
    private var _weakActivity: WeakReference<Activity>? = null
    private var _applicationLifecycle: ApplicationLifecycle? = null
    /**
     * Set by the lifecycle callbacks registered in onActivityCreated; while true, progress and
     * analytics events are dropped, not queued.
     */
    private var _inBackground = false

    /**
     * Cancel handle for each download this manager started, keyed by edition id; a key here makes
     * downloadEdition refuse a second download of the same edition.
     */
    private val _activeDownloads = HashMap<UUID, Cancelable>()
    // The pending answer of each active download, so that a cancel can give it.
    private val _downloadCompletions = HashMap<UUID, (Result<Unit>) -> Unit>()

    /**
     * The flag alone is not relied on: isInitialized also requires _editions, and
     * initializeEditions resets the flag whenever _editions is null.
     */
    private var _initialized = false

    private var preferences: SharedPreferences? = null

    fun isInitialized() = _editions != null && _initialized

    /**
     * Initialization only counts as finished after a feed refresh; the completion reports true
     * whatever the updateFeed callback carries, and is not called when _editions is null.
     */
    private fun finalizeInitialization(completion: (Boolean) -> Unit) {
        _editions?.updateFeed {
            completion(true)
        }
    }

    private fun isDownloadingEdition(editionId: UUID): Boolean {
        return _activeDownloads.containsKey(editionId)
    }

    private fun onProgress(edition: Edition, progress: Int) {
        if (_inBackground) return
        // Progress is sent as a whole percent widened to Long; the reply callback is ignored.
        _eventApi?.onProgressEvent(ProgressEventMessage(edition.id.toString(), progress.toLong())) {}
    }

    private fun onRichieAnalytics(type: AnalyticsEventMessageType, description: Map<String, String>) {
    if (_inBackground) return

    // Copies the event's parameters into a map with nullable keys and values, the type
    // AnalyticsEventMessage takes.
    val parameters = mutableMapOf<String?, String?>()
    for ((k, v) in description) {
        parameters[k] = v
    }

    _eventApi?.onAnalyticsEvent(AnalyticsEventMessage(type, parameters)) {}
}

    /**
     * For an id with no running download nothing is cancelled and no caller is answered, because
     * neither map holds that id.
     */
    fun cancelDownloading(editionId: UUID) {
        if (isDownloadingEdition(editionId)) {
            _activeDownloads[editionId]?.cancel()
        }
        // The download reports nothing once cancelled, so its caller is answered here.
        _downloadCompletions.remove(editionId)?.invoke(Result.failure(
            FlutterError(code = RichieIntegrationSessionMessageHandler.ERROR_FAILED_TO_DOWNLOAD, message = "The download was cancelled.")
        ))
        // Dropping the handle after cancelling frees the id, so a later downloadEdition for the
        // same edition can start.
        _activeDownloads.remove(editionId)
    }

    fun deleteAllEditions(completion: () -> Unit) {
        _editions?.downloadedEditionsManager?.deleteAllDownloadedEditions({}, completion)
    }

    fun deleteEdition(edition: Edition, completion: () -> Unit) {
        _editions?.downloadedEditionsManager?.deleteEdition(editionId = edition.id, completion = completion)
    }

    /**
     * Deletes every downloaded edition whose downloaded date is strictly earlier than the given
     * epoch milliseconds; each deletion is started without waiting for its result.
     */
    fun deleteEditionsBefore(timestamp: Long) {
        val date = java.util.Date(timestamp)
        _editions?.downloadedEditionsProvider?.downloadedEditions()?.forEach {
            if (it.downloadedDate.before(date)) {
                _editions?.downloadedEditionsManager?.deleteEdition(it.id) {}
            }
        }
    }

    /**
     * An edition already on disk is answered with success and no new download; a running download
     * of the same id fails with ERROR_ALREADY_DOWNLOADING.
     */
    fun downloadEdition(edition: Edition, onComplete: (Result<Unit>) -> Unit) {
        if (isDownloadingEdition(edition.id)) {
            onComplete(Result.failure(FlutterError(RichieIntegrationSessionMessageHandler.ERROR_ALREADY_DOWNLOADING)))
            return
        }

        if (isEditionDownloaded(edition.id)) {
            onComplete(Result.success(Unit))
            return
        }

        // The caller is answered once, whichever of the listener, a cancel or a failed start comes
        // first.
        var answered = false
        // Removing the pending entry here means a later cancelDownloading finds no caller left to
        // fail, so the caller never receives both a result and a cancel error.
        val answer: (Result<Unit>) -> Unit = { result ->
            if (!answered) {
                answered = true
                _downloadCompletions.remove(edition.id)
                onComplete(result)
            }
        }

        // If _editions or its presenter is null, cancelable is null and the caller gets the
        // failed-to-initiate error below.
        val cancelable = _editions?.editionPresenter?.downloadEdition(edition, object : DownloadProgressListener {
            override fun editionDidFailWithNoEntitlements(edition: Edition) {
                // Each terminal callback clears the cancel handle before answering, so the id is
                // free for a new download.
                _activeDownloads.remove(edition.id)
                answer(Result.failure(
                    FlutterError(
                        code = RichieIntegrationSessionMessageHandler.ERROR_FAILED_TO_DOWNLOAD,
                        message = "No entitlements for edition with ID ${edition.id}.",
                    )
                ))
            }

            override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
                // Progress arrives as a fraction; negatives clamp to 0 and the rest is truncated
                // to whole percent, so 0.457 becomes 45.
                this@RichieSessionManager.onProgress(edition, (progress.coerceAtLeast(0f) * 100).toInt())
            }

            override fun editionDidDownload(edition: Edition) {
                _activeDownloads.remove(edition.id)
                answer(Result.success(Unit))
            }

            override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
                _activeDownloads.remove(edition.id)
                answer(Result.failure(
                    FlutterError(
                        code = RichieIntegrationSessionMessageHandler.ERROR_FAILED_TO_DOWNLOAD,
                        message = exception?.message ?: "An unknown error occurred.",
                        details = exception?.stackTraceToString()
                    )
                ))
            }

            override fun editionWillStartDownload(edition: Edition) {
            }
        })

        // A start that fails at once has already told the listener, and so the caller.
        if (answered) return

        // Both maps are filled only once the start has returned without an answer, letting a
        // cancel both stop the download and fail the waiting caller.
        if (cancelable != null) {
            _activeDownloads[edition.id] = cancelable
            _downloadCompletions[edition.id] = answer
        } else {
            answer(Result.failure(
                FlutterError(
                    code = RichieIntegrationSessionMessageHandler.ERROR_FAILED_TO_DOWNLOAD,
                    message = "Failed to initiate download for edition with ID ${edition.id}.",
                )
            ))
        }
    }

    /**
     * Maps the edition to its message form: the id as a string, the date as epoch milliseconds and
     * the cover size widened to Long.
     */
    fun editionItemFor(edition: Edition): EditionItem {
        return EditionItem(
            editionId = edition.id.toString(),
            title = edition.title,
            productName = edition.productName,
            timestamp = edition.date.time,
            coverImageWidth = edition.coverSize.width.toLong(),
            coverImageHeight = edition.coverSize.height.toLong(),
            organizationTag = edition.organizationTag,
            productTag = edition.productTag,
            isFree = edition.isFree,
            description = edition.description
        )
    }

    fun getAllEditions(completion: (Result<List<Edition>>) -> Unit) {
        // Requests a single page through next(); when _editions or its provider is null the
        // completion is not called.
        _editions?.editionProvider?.editions()?.next() {
            if (it.exceptionOrNull() == null) {
                completion(Result.success(it.getOrThrow().editions))
            } else {
                completion(Result.failure(it.exceptionOrNull()!!))
            }
        }
    }

    fun getCoverImage(edition: Edition, size: IntSize, completion: (ByteArray?, CoverError?) -> Unit): Cancelable? {
        return _editions?.editionCoverProvider?.coverBytesForEdition(edition, size, completion)
    }

    fun getDownloadedEditions(completion: (Result<List<Edition>>) -> Unit) {
        // The downloaded list is read once, before the feed request; an edition is kept only if
        // its id is in that list, so downloaded editions missing from the fetched page are not
        // returned.
        val downloadedEditions = _editions?.downloadedEditionsProvider?.downloadedEditions()

        getAllEditions {
            if (it.exceptionOrNull() == null) {
                completion(Result.success(it.getOrThrow().filter { edition -> downloadedEditions?.map{ downloaded -> downloaded.id }?.contains(edition.id) ?: false }))
            } else {
                completion(Result.failure(it.exceptionOrNull()!!))
            }
        }
    }

    fun getEdition(editionId: String, callback: (Edition?) -> Unit) {
        // A malformed id is answered like an unknown one.
        runCatching { UUID.fromString(editionId) }.getOrNull()?.let {
            getEdition(it, callback)
        } ?: run {
            callback(null)
        }
    }

    // region Hide Function To Only Allow String To Get Exposed To Clients

    private fun getEdition(uuid: UUID, callback: (Edition?) -> Unit) {
        _editions?.editionProvider?.edition(uuid, callback)
    }

    // endregion

    fun getEditions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int?, completion: (List<Edition>) -> Unit) {
        // Any provider failure is reported as an empty list, so a caller sees an error and a query
        // with no matches the same way.
        _editions?.editionProvider?.editions(productTags, startDate, endDate, pageSize)?.next {
            if (it.exceptionOrNull() == null) {
                completion(it.getOrThrow().editions)
            } else {
                completion(listOf())
            }
        }
    }

    fun getProducts(completion: (Collection<EditionsProduct>) -> Unit) {
        _editions?.editionProductsProvider?.products(completion)
    }

    fun initializeEditions(richieId: String, maxZoomFactor: Double, application: Application, completion: (Boolean) -> Unit) {
        openPreferences(application)

        // A lost _editions forces a full rebuild even if the flag was set earlier.
        if (_editions == null) _initialized = false

        // Already initialized: only the feed refresh runs again, and maxZoomFactor is not
        // reapplied.
        if (_initialized) {
            finalizeInitialization(completion)
            return
        }
        // An instance held in EditionsHolder is adopted as it is; the zoom factor is not applied
        // on this path either.
        _editions = EditionsHolder.instance
        if (_editions != null) {
            _initialized = true
            finalizeInitialization(completion)
            return
        }

        val tokenProvider = object : TokenProvider {
            // Reads the preferences on every access, so a token stored later by setRichieToken is
            // seen without rebuilding Editions.
            override val hasToken: Boolean get() = readRichieToken() != null

            override fun token(
                reason: TokenProvider.RequestReason,
                trigger: TokenProvider.TokenRequestTrigger,
                completion: (String?) -> Unit
            ) {
                // Only the NoToken reason hands over the stored token; NoAccess and NoEntitlements
                // answer null.
                when (reason) {
                    is TokenProvider.RequestReason.NoToken -> {
                        completion(this@RichieSessionManager.readRichieToken())
                    }
                    is TokenProvider.RequestReason.NoAccess -> completion(null)
                    is TokenProvider.RequestReason.NoEntitlements -> completion(null)
                }
            }
        }

        val analyticsListener = object : AnalyticsListener{
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                // The event name is mapped to an AnalyticsEventMessageType, and the event is then
                // subject to the background check in onRichieAnalytics.
                onRichieAnalytics(IssueHelper().convertRichieAnalytics(event.name), event.parameters)
            }
        }

        _editions = Editions(
            appId = richieId,
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            application = application
        )

        // The zoom factor is set and the flag raised only on success; on failure _editions stays
        // assigned but isInitialized still returns false, so the next call skips adopting and
        // rebuilding and goes straight to the feed refresh.
        _editions!!.initialize(completion = {
            if (it) {
                setMaxZoomFactor(maxZoomFactor)
                _initialized = true
                finalizeInitialization(completion)
            } else {
                completion(false)
            }
        })
    }

    fun isEditionDownloaded(editionId: UUID): Boolean {
        // Compares by id against the downloaded list; false when _editions or its provider is
        // null.
        return _editions?.downloadedEditionsProvider?.downloadedEditions()?.map{ edition -> edition.id }?.contains(editionId) ?: false
    }

    fun onActivityCreated(activity: Activity) {
        _weakActivity = WeakReference(activity)

        // Foreground tracking starts here and is stopped in onActivityDestroyed.
        _applicationLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToBackground() {
                _inBackground = true
            }

            override fun onAppToForeground() {
                _inBackground = false
            }
        })
    }

    fun onActivityDestroyed() {
        _weakActivity?.clear()
        _weakActivity = null
        _applicationLifecycle?.stopListeningForApplicationLifecycleCallbacks()
        _applicationLifecycle = null
    }

    /**
     * Uses the activity's application context; a non-null page goes to the overload that takes a
     * page, otherwise the overload without one is used. The completion receives (true, null) on
     * success and (false, error) when the presenter reports an error.
     */
    fun openEdition(edition: Edition, page: Int?, completion: (Boolean, OpenError?) -> Unit) {
        if (_weakActivity == null) completion(false, null)

        _weakActivity?.get()?.let { activity ->
            page?.let {
                _editions?.editionPresenter?.openEdition(edition, activity.applicationContext, it) {
                    if (it != null) {
                        completion(false, it)
                    } else {
                        completion(true, null)
                    }
                }
            } ?: kotlin.run {
                _editions?.editionPresenter?.openEdition(edition, activity.applicationContext) {
                    if (it != null) {
                        completion(false, it)
                    } else {
                        completion(true, null)
                    }
                }
            }
        }
    }

    /**
     * Returns null until initializeEditions or setRichieToken has opened the preferences.
     */
    fun readRichieToken(): String? {
        // The token lives under TOKEN_STORAGE_KEY in the private preferences file
        // TOKEN_STORAGE_NAME.
        return preferences?.getString(TOKEN_STORAGE_KEY, null)
    }

    fun setMaxZoomFactor(maxZoomFactor: Double) {
        // Values outside 1.0 to 10.0 are ignored without notice, so 0.5 or 12.0 leave the previous
        // configuration in place.
        if (maxZoomFactor >= 1.0 && maxZoomFactor <= 10.0) {
            val config = EditionsConfiguration(
                maxZoomFactor.toFloat()
            )
            _editions?.setConfiguration(config)
        }
    }

    private fun openPreferences(context: Context) {
        preferences = context.getSharedPreferences(
            TOKEN_STORAGE_NAME, Context.MODE_PRIVATE
        )
    }

    /**
     * commit writes synchronously, so readRichieToken right after this call already returns the
     * new value.
     */
    @SuppressLint("ApplySharedPref")
    fun setRichieToken(context: Context, token: String) {
        // The token may come before initialize, so the store is opened here too.
        if (preferences == null) openPreferences(context)
        // An empty token clears the stored one, and the remove is issued only when a token is
        // actually stored.
        if (token.isNotEmpty()) {
            preferences?.edit()?.putString(TOKEN_STORAGE_KEY, token)?.commit()
        } else if (readRichieToken() != null) {
            preferences?.edit()?.remove(TOKEN_STORAGE_KEY)?.commit()
        }
    }

    fun setupEventApi(eventApi: RichieIntegrationEventApi) {
        _eventApi = eventApi
    }

    fun updateData(completion: (Boolean) -> Unit) {
        // Passes the feed refresh result straight through; the completion is not called when
        // _editions is null.
        _editions?.updateFeed { completion(it) }
    }

    companion object {
        const val TOKEN_STORAGE_NAME = "richie_integration"
        const val TOKEN_STORAGE_KEY = "richie_token"

        private var instance :RichieSessionManager? = null

        /**
         * Replaces any existing instance, and with it that instance's editions, downloads and
         * activity state.
         */
        @Synchronized fun createInstance() {
            instance = RichieSessionManager()
        }

        /**
         * The next getInstance builds a fresh manager that has no editions, downloads or token
         * preferences opened.
         */
        @Synchronized fun destroyInstance() {
            instance = null
        }

        /**
         * Creates the manager on first use; because createInstance is synchronized on the same
         * companion, the call nests without blocking.
         */
        @Synchronized fun getInstance(): RichieSessionManager {
            if (instance == null) {
                createInstance()
            }
            return instance!!
        }
    }
}
