/*
 * Carries a content height for one view uid and converts to and from a positional list, with uid
 * at index 0 and height at 1.
 */
package fi.almenex.native_webview

data class HeightEvent(
    val uid: String,
    val height: Double
) {
    fun toList(): List<Any?> {
        return listOf<Any?>(
            uid,
            height,
       )
    }

    companion object {
        fun fromList(pigeonVar_list: List<Any?>): HeightEvent {
            val uid = pigeonVar_list[0] as String
            val height = pigeonVar_list[1] as Double

            return HeightEvent(uid, height)
        }
    }
}
