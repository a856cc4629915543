package com.elrifen.impl

import android.content.Context
import com.elrifen.impl.CommitLogImpl.OperationType
import com.google.gson.Gson
import java.io.File

/**
 * Local copy of the profile: its properties and domain group. Writes are applied here at once, so
 * reads reflect them before they reach the server.
 */
class CacheImpl {

    private class State(
        var domainGroup: String? = null,
        var properties: LinkedHashMap<String, List<String>> = LinkedHashMap()
    )

    companion object {
        private val gson = Gson()

        fun load(context: Context, name: String): CacheImpl {
            val cache = CacheImpl()
            val file = File(context.filesDir, name)
            if (file.exists()) {
                // fromJson returns null for an empty file, in which case the fresh state is kept.
                gson.fromJson(file.readText(), State::class.java)?.let { cache.state = it }
            }
            return cache
        }
    }

    private var state = State()

    @Synchronized
    fun getDomainGroup(): String? = state.domainGroup

    @Synchronized
    fun setDomainGroup(domainGroup: String) {
        state.domainGroup = domainGroup
    }

    @Synchronized
    fun getProperties(name: String): List<String> = state.properties[name] ?: emptyList()

    @Synchronized
    fun setProperties(name: String, values: List<String>) {
        // Copied, so later changes to the caller's list don't reach the cache.
        state.properties[name] = values.toList()
    }

    /**
     * Applies a write as the server does: set replaces, add appends, increment adds the number to
     * the first value (a missing value counts as 0).
     */
    @Synchronized
    fun apply(name: String, type: OperationType, values: Collection<String>) {
        state.properties[name] = when (type) {
            OperationType.SET -> values.toList()
            // getProperties is synchronized as well, and the lock is re-entrant.
            OperationType.ADD -> getProperties(name) + values
            // Only one value is kept. For example, ["4", "x"] incremented by "2.5" becomes
            // ["6.5"]. values must not be empty, as first() throws on an empty collection.
            OperationType.INCREMENT -> listOf(
                CommitLogImpl.sum(getProperties(name).firstOrNull() ?: "0", values.first())
            )
        }
    }

    @Synchronized
    fun save(context: Context, name: String) {
        // This overwrites the whole file each time.
        File(context.filesDir, name).writeText(gson.toJson(state))
    }
}
