package com.elrifen.impl.connection

import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicLong

/**
 * One command of a request; the server answers each command with an object carrying the same id.
 */
class RequestCommand(
    val name: String,
    val parameters: MutableMap<String, Any?>? = null,
    val data: MutableMap<String, Any?>? = null
) {
    companion object {
        private val counter = AtomicLong()
        private val gson = Gson()
    }

    /**
     * One counter serves the whole process, so no two commands share an id; the first id is "1".
     */
    val id: String = counter.incrementAndGet().toString()

    /**
     * Keys are written in the order id, name, parameters, data; null maps are left out.
     */
    fun toJson(): String {
        val json = LinkedHashMap<String, Any?>()
        json["id"] = id
        json["name"] = name
        if (parameters != null) json["parameters"] = parameters
        if (data != null) json["data"] = data
        return gson.toJson(json)
    }
}
