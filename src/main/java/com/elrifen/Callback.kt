/*
 * Reports an operation's outcome: success, or failure carrying an Error.
 */
package com.elrifen

interface Callback {

    fun onSuccess()

    fun onError(error: Error)
}
