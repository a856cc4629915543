/*
 * Models an element's padding as one of three shapes: one value for every side, separate vertical
 * and horizontal values, or four per-side values. Each getAs accessor returns the receiver when it
 * has that shape and null otherwise, so callers can pick a shape without writing their own when.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    fun getAsAllSides(): AllSides? =
        when (this) {
            is AllSides -> this
            is Directional -> null
            is Single -> null
        }

    fun getAsDirectional(): Directional? =
        when (this) {
            is AllSides -> null
            is Directional -> this
            is Single -> null
        }

    fun getAsSingle(): Single? =
        when (this) {
            is AllSides -> null
            is Directional -> null
            is Single -> this
        }

    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding,
    ) : ElementPadding()

    data class Directional(
        val vertical: ParsedPadding,
        val horizontal: ParsedPadding,
    ) : ElementPadding()

    data class Single(
        val padding: ParsedPadding,
    ) : ElementPadding()
}
