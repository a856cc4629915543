package fi.almenex.native_webview

/**
 * Flowplayer content configuration for a WebView.
 */
data class FlowplayerContent (
    /**
     * Type of content to be loaded in the webview.
     */
    val type: ContentType,
    /**
     * URL of the content for the flowplayer.
     */
    val url: String,
    /**
     * Unique identifier for the webview instance.
     * Used to route events to the right instance.
     */
    val uid: String,
    /**
     * Whether the player should auto-play, including resuming a paused player
     * when the webview becomes visible again.
     */
    val autoPlay: Boolean,
    /**
     * Whether the player should loop, including restarting playback
     * when the webview becomes visible again.
     */
    val loop: Boolean
) {
    /**
     * Field order must match fromList: type, url, uid, autoPlay, loop.
     */
    fun toList(): List<Any?> {
        return listOf<Any?>(
            type,
            url,
            uid,
            autoPlay,
            loop,
        )
    }

    companion object {
        /**
         * Expects exactly that order; a shorter list throws IndexOutOfBoundsException and a wrong
         * type throws ClassCastException.
         */
        fun fromList(pigeonVar_list: List<Any?>): FlowplayerContent {
            val type = pigeonVar_list[0] as ContentType
            val url = pigeonVar_list[1] as String
            val uid = pigeonVar_list[2] as String
            val autoPlay = pigeonVar_list[3] as Boolean
            val loop = pigeonVar_list[4] as Boolean

            return FlowplayerContent(type, url, uid, autoPlay, loop)
        }
    }
}
