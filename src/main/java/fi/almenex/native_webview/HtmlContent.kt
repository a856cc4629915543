/*
 * Describes HTML content for a view by type, URL and uid, and converts to and from a list in that
 * order.
 */
package fi.almenex.native_webview

data class HtmlContent (
    val type: ContentType,
    val url: String,
    val uid: String
) {
    fun toList(): List<Any?> {
        return listOf<Any?>(
            type,
            url,
            uid,
        )
    }

    companion object {
        /**
         * Throws on a list that is too short or has a mistyped element.
         */
        fun fromList(pigeonVar_list: List<Any?>): HtmlContent {
            val type = pigeonVar_list[0] as ContentType
            val url = pigeonVar_list[1] as String
            val uid = pigeonVar_list[2] as String

            return HtmlContent(type, url,uid)
        }
    }
}
