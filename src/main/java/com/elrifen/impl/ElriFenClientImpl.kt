/*
 * Implements ElriFenClient. Every profile write updates the CacheImpl, is folded into the commit
 * log, and triggers scheduleTasks, which asks FlushCommitLogTask to send and LocalPersistenceTask
 * to save. flush, getInteractions and reloadProfile talk to the server through one Connector on an
 * IO coroutine scope. Two volatile flags gate sending: enabled turns false for good after a
 * NotSupportedAPIException, and online follows the connectivity listener, with a return online
 * starting a flush. Callbacks and retrievers are called from the scope's coroutines, and close
 * saves whatever is pending.
 */
package com.elrifen.impl

import android.app.Activity
import android.content.Context
import com.elrifen.Callback
import com.elrifen.ElriFenClient
import com.elrifen.Error
import com.elrifen.Plugin
import com.elrifen.Segment
import com.elrifen.impl.CommitLogImpl.OperationType
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.ConnectivityListener
import com.elrifen.impl.connection.Connector
import com.elrifen.impl.connection.ConnectorCommands
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.ResponseHandler
import com.elrifen.impl.tasks.FlushCommitLogTask
import com.elrifen.impl.tasks.LocalPersistenceTask
import com.elrifen.plugin.events.ElriFenEventManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Writes go to the local cache and the commit log; the flush task sends the log, the persistence
 * task saves log and cache (loaded back here). A server that rejects the API disables the client;
 * going offline pauses sending and coming back online flushes.
 */
class ElriFenClientImpl(private val configuration: ElriFenConfiguration) : ElriFenClient {

    /**
     * The only event type. View events are counted per interaction ID in the commit log.
     */
    enum class EventType { VIEW }

    private val logger = Logger.getInstance("BC_CLIENT")
    private val context: Context = configuration.application
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Dispatchers.IO suits
     * the blocking connector calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connector = Connector()
    /**
     * New writes go into commitLog; requestLog holds what a flush is sending. Both are loaded from
     * files under filesDir, so entries from an earlier run come back.
     */
    private val commitLog = CommitLogImpl.load(context, "bc_commitlog_v2")
    private val requestLog = CommitLogImpl.load(context, "bc_requestlog_v2")
    private val cache = CacheImpl.load(context, "bc_cache")
    private val profileIdManager = ProfileIdManager()
    private val pluginManager = PluginManager()
    private val flushCommitLogTask = FlushCommitLogTask()
    private val localPersistenceTask = LocalPersistenceTask()
    /**
     * Assigned in init because the listener is given this client.
     */
    private val connectivityListener: ConnectivityListener

    /**
     * Volatile because it is read from coroutine threads. It only changes from true to false, in
     * disableClient.
     */
    @Volatile
    private var enabled = true
    /**
     * Set by onConnectivityChanged and read from coroutine threads.
     */
    @Volatile
    private var online = true

    @Volatile
    var segments: List<Segment> = emptyList()

    /**
     * The default locale's language code, for example "en".
     */
    val locale: String
        get() = Locale.getDefault().language

    val domainGroup: String?
        get() = cache.getDomainGroup()

    /**
     * Null until the cache knows a domain group. The ID is then looked up by host name and domain
     * group.
     */
    val profileId: String?
        get() = domainGroup?.let { profileIdManager.getProfileId(configuration.hostName, it) }

    override val eventManager: ElriFenEventManager
        get() = ElriFenEventManager.getInstance(this)

    init {
        // Logger's debug mode is global, so it is set before this client logs anything.
        Logger.debugMode = configuration.isDebugMode
        connectivityListener = ConnectivityListener(context, this)
        // Entries left from an earlier run are scheduled for sending at once, without waiting for
        // a new write.
        if (!commitLog.isEmpty() || !requestLog.isEmpty()) {
            scheduleTasks()
        }
    }

    fun canSendRequests(): Boolean = enabled && online

    fun disableClient() {
        enabled = false
    }

    fun onConnectivityChanged(isOnline: Boolean) {
        val wasOnline = online
        online = isOnline
        // Only a change from offline to online flushes; repeated online reports do not.
        if (isOnline && !wasOnline) {
            flush(null)
        }
    }

    /**
     * Returns the first cached value, or null when the property has none.
     */
    override fun getProfileValue(name: String): String? = cache.getProperties(name).firstOrNull()

    override fun getProfileValues(name: String): List<String> = cache.getProperties(name)

    override fun setProfileValue(name: String, value: String) = setProfileValues(name, listOf(value))

    override fun setProfileValues(name: String, values: List<String>) = write(name, OperationType.SET, values)

    override fun addProfileValue(name: String, value: String) = write(name, OperationType.ADD, listOf(value))

    /**
     * The number travels as text, for example 3 becomes "3". CommitLogImpl.sum later keeps whole
     * numbers whole when it adds them up.
     */
    override fun incrementProfileValue(name: String, value: Number) =
        write(name, OperationType.INCREMENT, listOf(value.toString()))

    private fun write(name: String, type: OperationType, values: List<String>) {
        // The cache is updated first, so a read right after the write already sees it.
        cache.apply(name, type, values)
        commitLog.addOperation(name, type, values)
        scheduleTasks()
    }

    override fun createViewEvent(interactionId: String) {
        commitLog.addEvent(interactionId, EventType.VIEW)
        scheduleTasks()
    }

    override fun createTimelineEvent(eventType: String, properties: Map<String, Any?>, callback: Callback?) {
        // A "profile" entry in properties takes precedence over the current profile ID.
        val profile = properties["profile"] ?: profileId
        if (profile == null) {
            // Without any profile ID, nothing is queued and the callback gets the error.
            callback?.onError(Error.InvalidParameters("No profile ID known yet"))
            return
        }
        commitLog.addTimelineEvent(eventType, properties + ("profile" to profile))
        scheduleTasks()
        // Success means the event was queued, not that it was sent.
        callback?.onSuccess()
    }

    override fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginManager.registerPlugin(pluginClass)
    }

    private fun scheduleTasks() {
        // The flush is only scheduled while sending is possible.
        if (canSendRequests()) {
            flushCommitLogTask.scheduleCommitLogFlush(
                this, scope, connector, requestLog, commitLog, configuration, profileIdManager, cache
            )
        }
        // Saving is scheduled in every case, so offline writes still reach disk.
        localPersistenceTask.schedulePersistenceUpdate(scope, context, commitLog, requestLog, cache)
    }

    override fun flush(callback: Callback?) {
        scope.launch {
            // A disabled client is reported before being offline; neither case touches the logs.
            val error = when {
                !enabled -> Error.NotEnabled
                !online -> Error.NoNetworkConnectionError
                else -> {
                    // Holding the task's lock keeps the flush loop from merging while this runs.
                    synchronized(flushCommitLogTask) {
                        // Flushes in this coroutine instead of going through the scheduler, so the
                        // result can be checked right after.
                        flushCommitLogTask.flush(
                            this@ElriFenClientImpl, connector, requestLog, commitLog, configuration, profileIdManager, cache
                        )
                    }
                    when {
                        // enabled is checked again because it may have turned false during the
                        // flush.
                        !enabled -> Error.NotEnabled
                        // Entries still in requestLog mean part of the flush was not sent.
                        !requestLog.isEmpty() -> Error.InternalError("Flush failed; the entries are kept for the next try")
                        else -> null
                    }
                }
            }
            // Exactly one callback method runs, and only when a callback was given.
            if (error == null) callback?.onSuccess() else callback?.onError(error)
        }
    }

    /** Fetches the profile's properties from the server into the cache. */
    fun reloadProfile() {
        try {
            val command = ConnectorCommands.getGetPropertiesCommand(null, null)
            // One request with a single command, addressed by the app ID, host name and current
            // domain group.
            val responses = connector.execute(configuration.appID, configuration.hostName, listOf(command), domainGroup, null)
            ResponseHandler.handleGetPropertiesResponse(responses.getById(command.id), cache)
        } catch (e: NotSupportedAPIException) {
            // An API the server no longer supports disables the client permanently.
            logger.error("Disable client, API is not supported anymore (reload).", e)
            disableClient()
        } catch (e: ElriFenException) {
            // Other failures are only logged; the cache is not updated from this request.
            logger.error("Unable to reload the profile.", e)
        }
    }

    override fun getInteractions(eventType: String, properties: Map<String, Any?>, activity: Activity?, retriever: InteractionRetriever) {
        scope.launch {
            if (!enabled) {
                retriever.onInteractionRetrieveError(Error.NotEnabled)
                return@launch
            }
            if (!online) {
                retriever.onInteractionRetrieveError(Error.NoNetworkConnectionError)
                return@launch
            }
            try {
                val profileCommand = ConnectorCommands.getProfileCommand()
                val command = ConnectorCommands.getInteractionsCommand(eventType, properties)
                // The profile command and the interactions command go out together in one request.
                val responses = connector.execute(
                    configuration.appID, configuration.hostName, listOf(profileCommand, command), domainGroup, null
                )
                if (ResponseHandler.handleGetProfileResponse(
                        responses.getById(profileCommand.id), connector, configuration.hostName, profileIdManager, cache
                    )) {
                    // When the profile response handler returns true, the profile is reloaded
                    // within this coroutine before the interactions are handled.
                    reloadProfile()
                }
                val response = responses.getById(command.id)
                if (response == null) {
                    // A request that got no answer for the interactions command still ends in an
                    // error callback.
                    retriever.onInteractionRetrieveError(Error.InteractionRetrievalError("No answer for the interactions"))
                } else {
                    ResponseHandler.handleGetInteractionsResponse(response, this@ElriFenClientImpl, pluginManager, activity, retriever)
                }
            } catch (e: NotSupportedAPIException) {
                logger.error("Disable client, API is not supported anymore (interactions).", e)
                disableClient()
                // The call that disabled the client also reports NotEnabled to its retriever.
                retriever.onInteractionRetrieveError(Error.NotEnabled)
            } catch (e: ElriFenException) {
                // Falls back to the exception's toString when it has no message.
                retriever.onInteractionRetrieveError(Error.InteractionRetrievalError(e.message ?: e.toString()))
            }
        }
    }

    override fun close() {
        // Cancels the coroutines launched on the scope before the receiver is unregistered and the
        // final save runs.
        scope.cancel()
        context.unregisterReceiver(connectivityListener)
        // Saves both logs and the cache in the calling thread, so pending writes survive the
        // client.
        localPersistenceTask.save(context, commitLog, requestLog, cache)
    }
}
