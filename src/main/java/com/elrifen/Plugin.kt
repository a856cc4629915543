/*
 * Hooks a plugin implements, receiving the client and interaction context.
 */
package com.elrifen

interface Plugin {

    fun init(client: ElriFenClient, interactionContext: InteractionContext)

    fun onLoad()

    fun onDestroy()
}
