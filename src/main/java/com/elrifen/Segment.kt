package com.elrifen

/**
 * A segment the profile belongs to, as returned by the server.
 */
interface Segment {

    /**
     * @return the identifier of this segment
     */
    val id: String

    /**
     * @return the name of this segment
     */
    val name: String
}
