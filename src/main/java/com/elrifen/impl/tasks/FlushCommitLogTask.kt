/*
 * Batches queued property, event and timeline changes into one server request sent from a
 * coroutine. scheduleCommitLogFlush sets a deadline 60 seconds ahead and launches one coroutine if
 * none is running. That coroutine waits 5 seconds and flushes, repeating until the deadline
 * passes, so each further schedule call keeps it alive longer. Each flush merges the commit log
 * into the request log and turns it into commands. It then sends them behind a profile request,
 * clears the request log, and reloads the profile if the profile id changed.
 */
package com.elrifen.impl.tasks

import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.ElriFenException
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.CommitLogImpl
import com.elrifen.impl.ProfileIdManager
import com.elrifen.impl.configuration.ElriFenConfiguration
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.connection.Connector
import com.elrifen.impl.connection.ConnectorCommands
import com.elrifen.impl.connection.NotSupportedAPIException
import com.elrifen.impl.connection.RequestCommand
import com.elrifen.impl.connection.ResponseHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FlushCommitLogTask {

    private val logger = Logger.getInstance("BC_CLIENT")
    private val debounceMillis = 60000L // 60 seconds
    private val retryDelayMillis = 5000L // 5 seconds

    /**
     * Epoch milliseconds until which the retry loop keeps running; written by
     * scheduleCommitLogFlush and read by the loop coroutine.
     */
    private var flushDeadline: Long = 0
    /**
     * Non-null while a flush loop coroutine is running; scheduleCommitLogFlush launches a new one
     * only when this is null, and the loop resets it when it ends.
     */
    internal var job: Job? = null

    private suspend fun flushWithRetries(
        elriFenClient: ElriFenClientImpl,
        connector: Connector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        // The deadline is re-read on each pass, so a schedule call made while the loop runs
        // extends it. For example, calls at t=0 and t=30 s give passes about every 5 s until
        // roughly t=90 s.
        while (System.currentTimeMillis() < flushDeadline) {
            // If client was disabled during the task, stop executing it
            if (!elriFenClient.canSendRequests()) {
                job = null
                break
            }

            try {
                // The delay comes before the flush, so the first flush happens about 5 s after
                // scheduling, and every later pass flushes again even if nothing new was logged;
                // flush then returns early on an empty command list.
                delay(retryDelayMillis)
                flush(
                    elriFenClient,
                    connector,
                    requestLog,
                    commitLog,
                    configuration,
                    profileIdManager,
                    cache
                )
            } catch (e: Exception) {
                // flush handles its own request errors, so what reaches here comes from outside
                // its try block (getFlushCommands, clearLog or reloadProfile) or from delay,
                // including cancellation of the coroutine.
                logger.error("Unable to flush commitlog: ", e)
                // Ends the loop; the job is cleared below, so a later schedule call starts a new one.
                break
            }
        }

        job = null
    }

    internal fun flush(
        elriFenClient: ElriFenClientImpl,
        connector: Connector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        // An empty command list returns before any request, so in that case the request log is not
        // passed to clearLog.
        val commands = getFlushCommands(requestLog, commitLog)
        if (commands.isEmpty()) {
            return
        }

        var reloadProfile = false
        // Set once the request has been executed; decides how the request log is cleared
        var requestSent = false

        try {
            val flushCommands = mutableListOf<RequestCommand>()

            // Add a profile request command to get latest profile data
            logger.info("Flush started, profile ID: " + elriFenClient.profileId)
            // The profile command goes first, and its id is kept so its response can be picked out
            // of the combined responses.
            val profileCommand = ConnectorCommands.getProfileCommand()
            flushCommands.add(profileCommand)

            // Add all commands in the commitlog
            flushCommands.addAll(commands)

            // Perform the request with all commands
            val responses = connector.execute(
                configuration.appID,
                configuration.hostName,
                flushCommands,
                elriFenClient.domainGroup,
                null
            )
            // Set only after execute returns, so clearLog is told whether execute completed or
            // threw.
            requestSent = true

            // Handle the profile command response
            val response = responses.getById(profileCommand.id)
            // A missing profile response leaves reloadProfile false; the other commands' responses
            // are not inspected here.
            if (response != null) {
                reloadProfile = ResponseHandler.handleGetProfileResponse(
                    response, connector, configuration.hostName, profileIdManager, cache
                )
                logger.info("Flush done, profile ID: " + elriFenClient.profileId)
            }
        } catch (e: NotSupportedAPIException) {
            logger.error("Disable client, API is not supported anymore (flush).", e)
            // Unlike the other two catches, this one also disables the client.
            elriFenClient.disableClient()
        } catch (e: ElriFenException) {
            logger.error("Unable to flush profile properties.", e)
        } catch (e: Exception) {
            logger.error("Unable to flush profile properties. Exception: ", e)
        } finally {
            // Runs on success and failure alike, once commands were built.
            requestLog.clearLog(requestSent, connector)
        }

        // The reload comes after the log is cleared and outside the try, so an exception from it
        // propagates to the caller.
        if (reloadProfile) {
            elriFenClient.reloadProfile()
        }
    }

    /**
     * Synchronized on this task, the same lock scheduleCommitLogFlush takes, so merging and
     * reading the logs does not interleave with another such call or with scheduling.
     */
    @Synchronized
    internal fun getFlushCommands(
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl
    ): List<RequestCommand> {
        // Merge the given commit log into the request log
        requestLog.mergeCommitLog(commitLog)

        // Get request commands to send through the Connector
        val requestCommands = mutableListOf<RequestCommand>()

        // Get commit log entries
        val propertyCommitEntries = requestLog.getPropertyCommitEntries()
        val eventCommitEntries = requestLog.getEventCommitEntries()
        val timelineCommitEntries = requestLog.getTimelineCommitEntries()

        // Convert property commit entries to request commands
        val addProperties = HashMap<String, Collection<String>>()
        val setProperties = HashMap<String, Collection<String>>()
        val incrementProperties = HashMap<String, Collection<String>>()
        for ((propertyName, operations) in propertyCommitEntries) {
            // Per property only the last operation of each kind survives, because each assignment
            // replaces the map entry; for example, ADD [a] then ADD [b] sends only [b]. Any type
            // other than ADD or INCREMENT goes to the set command.
            for (operation in operations) {
                when (operation.type) {
                    CommitLogImpl.OperationType.ADD -> {
                        addProperties[propertyName] = operation.values
                    }
                    CommitLogImpl.OperationType.INCREMENT -> {
                        incrementProperties[propertyName] = operation.values
                    }
                    else -> {
                        setProperties[propertyName] = operation.values
                    }
                }
            }
        }

        // Create request commands for properties
        if (addProperties.isNotEmpty()) {
            // At most one command per kind is created, each covering all its properties, ordered
            // add, set, increment, then events and timeline entries.
            requestCommands.add(ConnectorCommands.getAddPropertiesCommand(addProperties.toMap()))
        }
        if (setProperties.isNotEmpty()) {
            requestCommands.add(ConnectorCommands.getSetPropertiesCommand(setProperties))
        }
        if (incrementProperties.isNotEmpty()) {
            requestCommands.add(ConnectorCommands.getIncrementPropertiesCommand(incrementProperties))
        }

        // Create event commands
        for ((interactionId, commitEvent) in eventCommitEntries) {
            for ((eventType, count) in commitEvent.getEventCountMap()) {
                // A count of 3 yields three identical create-event commands; a count of zero or
                // below yields none.
                for (i in 0 until count) {
                    val createEventCommand = ConnectorCommands.getCreateEventCommand(eventType, interactionId)
                    requestCommands.add(createEventCommand)
                }
            }
        }

        // Create timeline commands
        for (commitTimelineEvent in timelineCommitEntries) {
            // Timeline entries map one-to-one to commands, in the order the request log returns
            // them.
            val timelineEventCommand = ConnectorCommands.getTimelineCommand(commitTimelineEvent.eventType, commitTimelineEvent.properties)
            requestCommands.add(timelineEventCommand)
        }

        return requestCommands
    }

    // Schedules a debounced flush of the commit log
    @Synchronized
    fun scheduleCommitLogFlush(
        elriFenClient: ElriFenClientImpl,
        scope: CoroutineScope,
        connector: Connector,
        requestLog: CommitLogImpl,
        commitLog: CommitLogImpl,
        configuration: ElriFenConfiguration,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ) {
        // Every call pushes the deadline 60 s ahead, even while a loop runs. Only a call made
        // while job is null launches a coroutine, so the running loop keeps the arguments from the
        // call that started it.
        flushDeadline = System.currentTimeMillis() + debounceMillis
        if (job == null) {
            job = scope.launch {
                flushWithRetries(
                    elriFenClient,
                    connector,
                    requestLog,
                    commitLog,
                    configuration,
                    profileIdManager,
                    cache
                )
            }
        }
    }
}
