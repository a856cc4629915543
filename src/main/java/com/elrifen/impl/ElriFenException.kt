package com.elrifen.impl

/**
 * A request to the server failed, or its answer could not be read.
 */
open class ElriFenException(message: String, cause: Throwable? = null) : Exception(message, cause)
