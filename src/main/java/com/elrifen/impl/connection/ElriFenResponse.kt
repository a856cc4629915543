/*
 * Holds the parsed parts of a server reply. Each part defaults to empty, so a missing section
 * reads as an empty collection.
 */
package com.elrifen.impl.connection

import com.elrifen.Connection
import com.elrifen.Segment
import com.elrifen.impl.Interaction

data class ElriFenResponse(
    val singleMap: Map<String, String> = emptyMap(),
    val nestedMap: Map<String, Map<String, String>> = emptyMap(),
    val properties: Map<String, List<String>> = emptyMap(),
    val interactions: List<Interaction> = emptyList<Interaction>(),
    val connections: List<Connection> = emptyList<Connection>(),
    val segments: List<Segment> = emptyList<Segment>()
) {
    val labels: Map<String, Map<String, String>>
        get() {

            // toMutableMap makes a new copy on each read, so removing "result" never changes
            // nestedMap itself.
            return nestedMap.toMutableMap().apply {
                remove("result")
            }
        }
}
