package com.elrifen.impl.connection

import com.elrifen.impl.ElriFenException

/**
 * The server no longer supports the API version this client speaks (it answers HTTP 410 Gone).
 */
class NotSupportedAPIException(message: String) : ElriFenException(message)
