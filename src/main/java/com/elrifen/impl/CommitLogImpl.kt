package com.elrifen.impl

import android.content.Context
import com.elrifen.impl.connection.Connector
import com.google.gson.Gson
import java.io.File

/**
 * Writes waiting to be sent: property operations per property name, event counts per interaction
 * ID and timeline events. The client writes into one log; a flush moves it into a second log (the
 * request log) and sends that.
 *
 * Each new property operation is folded into the ones already waiting for that name, so the
 * waiting operations give the same result whatever order a flush sends them in: a set replaces
 * them, an add joins a waiting set or add, an increment joins a waiting increment or a numeric set.
 */
class CommitLogImpl {

    enum class OperationType { ADD, INCREMENT, SET }

    data class Operation(val type: OperationType, val values: Collection<String>)

    class CommitEvent {
        private val eventCountMap = LinkedHashMap<ElriFenClientImpl.EventType, Int>()

        fun getEventCountMap(): Map<ElriFenClientImpl.EventType, Int> = eventCountMap

        internal fun add(eventType: ElriFenClientImpl.EventType, count: Int) {
            // Counts for the same type add up. Two views of one interaction give VIEW = 2.
            eventCountMap[eventType] = (eventCountMap[eventType] ?: 0) + count
        }
    }

    data class CommitTimelineEvent(val eventType: String, val properties: Map<String, Any?>)

    private class State(
        val properties: LinkedHashMap<String, MutableList<Operation>> = LinkedHashMap(),
        val events: LinkedHashMap<String, CommitEvent> = LinkedHashMap(),
        val timeline: ArrayList<CommitTimelineEvent> = ArrayList()
    )

    companion object {
        private val gson = Gson()

        fun load(context: Context, name: String): CommitLogImpl {
            val log = CommitLogImpl()
            val file = File(context.filesDir, name)
            if (file.exists()) {
                gson.fromJson(file.readText(), State::class.java)?.let { log.state = it }
            }
            return log
        }

        /** Sum of two numbers written as text; whole numbers stay whole. */
        internal fun sum(a: String, b: String): String {
            // For example, "2" + "3" gives "5", while "2" + "0.5" gives "2.5". Text that is not a
            // number throws NumberFormatException.
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            if (x != null && y != null) return (x + y).toString()
            return (a.toDouble() + b.toDouble()).toString()
        }
    }

    private var state = State()

    @Synchronized
    fun addOperation(name: String, type: OperationType, values: Collection<String>) {
        // The values are copied, so the caller's collection can change without touching the log.
        fold(state.properties.getOrPut(name) { ArrayList() }, Operation(type, values.toList()))
    }

    private fun fold(operations: MutableList<Operation>, operation: Operation) {
        val last = operations.lastOrNull()
        when {
            // A set makes every earlier waiting operation for the name irrelevant.
            operation.type == OperationType.SET -> {
                operations.clear()
                operations.add(operation)
            }
            last == null -> operations.add(operation)
            // For example, SET [a] then ADD [b] becomes SET [a, b].
            operation.type == OperationType.ADD &&
                (last.type == OperationType.SET || last.type == OperationType.ADD) ->
                operations[operations.size - 1] = Operation(last.type, last.values + operation.values)
            // For example, SET ["3"] then INCREMENT ["2"] becomes SET ["5"]. A set with several or
            // non-numeric values is not folded.
            operation.type == OperationType.INCREMENT && (last.type == OperationType.INCREMENT ||
                (last.type == OperationType.SET && last.values.size == 1 &&
                    last.values.first().toDoubleOrNull() != null)) ->
                operations[operations.size - 1] = Operation(
                    last.type, listOf(sum(last.values.first(), operation.values.first()))
                )
            else -> operations.add(operation)
        }
    }

    @Synchronized
    fun addEvent(interactionId: String, eventType: ElriFenClientImpl.EventType) {
        state.events.getOrPut(interactionId) { CommitEvent() }.add(eventType, 1)
    }

    @Synchronized
    fun addTimelineEvent(eventType: String, properties: Map<String, Any?>) {
        state.timeline.add(CommitTimelineEvent(eventType, properties))
    }

    /**
     * Moves the entries of [commitLog] behind the ones of this log and empties [commitLog].
     */
    @Synchronized
    fun mergeCommitLog(commitLog: CommitLogImpl) {
        // The lock on this log is taken first, then the one on commitLog.
        synchronized(commitLog) {
            val other = commitLog.state
            for ((name, operations) in other.properties) {
                val mine = state.properties.getOrPut(name) { ArrayList() }
                // Folded after this log's waiting operations, so a set from commitLog replaces
                // them.
                operations.forEach { fold(mine, it) }
            }
            for ((interactionId, event) in other.events) {
                val mine = state.events.getOrPut(interactionId) { CommitEvent() }
                event.getEventCountMap().forEach { (type, count) -> mine.add(type, count) }
            }
            state.timeline.addAll(other.timeline)
            // commitLog is emptied under its lock, so no write lands between copying and clearing.
            commitLog.state = State()
        }
    }

    @Synchronized
    fun getPropertyCommitEntries(): Map<String, List<Operation>> =
        state.properties.mapValues { it.value.toList() }

    @Synchronized
    fun getEventCommitEntries(): Map<String, CommitEvent> = LinkedHashMap(state.events)

    @Synchronized
    fun getTimelineCommitEntries(): Collection<CommitTimelineEvent> = state.timeline.toList()

    @Synchronized
    fun isEmpty(): Boolean =
        state.properties.isEmpty() && state.events.isEmpty() && state.timeline.isEmpty()

    /**
     * Drops the entries once they were sent; otherwise they stay for the next flush.
     */
    @Synchronized
    fun clearLog(requestSent: Boolean, connector: Connector) {
        // When the send failed, the entries stay for the next flush.
        if (requestSent) {
            state = State()
        }
    }

    @Synchronized
    fun save(context: Context, name: String) {
        // This overwrites the whole file each time.
        File(context.filesDir, name).writeText(gson.toJson(state))
    }
}
