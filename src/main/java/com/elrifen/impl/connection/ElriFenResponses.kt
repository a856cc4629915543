package com.elrifen.impl.connection

/**
 * The answers to one request, one per command; each answer carries its command's id under "id".
 */
class ElriFenResponses(val responses: Collection<ElriFenResponse>) {

    /**
     * Null when no answer carries the id; ids are compared as strings.
     */
    fun getById(id: String): ElriFenResponse? = responses.firstOrNull { it.singleMap["id"] == id }
}
