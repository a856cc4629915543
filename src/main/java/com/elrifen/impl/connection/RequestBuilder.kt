package com.elrifen.impl.connection

/**
 * Joins the request commands into a JSON array of requests.
 */
class RequestBuilder(private val requestCommands: MutableList<RequestCommand> = mutableListOf()){
    /**
     * With no commands this returns "[]".
     */
    fun getRequests(): String {
        return "[" + requestCommands.joinToString(",") { it.toJson() } + "]"
    }
}
