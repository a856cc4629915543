/*
 * Data-class Connection whose equality and hashing cover id and parameters.
 */
package com.elrifen.impl

import com.elrifen.Connection

data class ConnectionImpl(override val id: String, override val parameters: Map<String, List<String>>) : Connection
