package fi.almenex.native_webview

/** A player status change of the web view with the given uid. */
data class WebviewEvent(
    val uid: String,
    val status: Status
) {
    /**
     * Wire order is uid, then status; fromList reads the same positions.
     */
    fun toList(): List<Any?> {
        return listOf<Any?>(
            uid,
            status,
        )
    }

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): WebviewEvent {
            val uid = pigeonVar_list[0] as String
            // The codec has already decoded the status to a Status.
            val status = pigeonVar_list[1] as Status

            return WebviewEvent(uid, status)
        }
    }
}
