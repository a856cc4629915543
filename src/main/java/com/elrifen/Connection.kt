package com.elrifen

/**
 * A connection exposed to plugins, keyed by its identifier.
 */
interface Connection {

    /**
     * @return the identifier of this connection
     */
    val id: String

    /**
     * @return a map of parameters, where the key is the parameter name and the list of values as lists. E.g. `tags: ["tag1", "tag2"]`
     */
    val parameters: Map<String, List<String>>
}
