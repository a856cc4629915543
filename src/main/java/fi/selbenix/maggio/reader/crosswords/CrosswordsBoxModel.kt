/*
 * Describes one crossword box read by Gson from short JSON keys: its bounds, neighbour indices by
 * direction and word-boundary flags. The next and previous lookups combine the two, stopping at a
 * word's end or start flag, so a caller walking a word in one orientation never crosses into the
 * adjoining word.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF
import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id") val id: String,
    @SerializedName("b") val bounds: ArrayList<Float>,
    @SerializedName("a") val active: Boolean,
    @SerializedName("n") val neighbors: Map<String, Int>,
    @SerializedName("f") val flags: ArrayList<String>?
) {

    /**
     * Reads bounds as left, top, right, bottom, so the list needs at least four entries or the
     * indexing throws.
     */
    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    /**
     * A missing flags list (null) counts as no flags, so every flag property is false.
     */
    val isHorizontalWordStart: Boolean
        get() = flags?.contains("h_ws") ?: false

    val isHorizontalWordEnd: Boolean
        get() = flags?.contains("h_we") ?: false

    val isVerticalWordStart: Boolean
        get() = flags?.contains("v_ws") ?: false

    val isVerticalWordEnd: Boolean
        get() = flags?.contains("v_we") ?: false

    /**
     * Neighbour values are indices into the owning puzzle's boxes list, not box ids, and a missing
     * key gives null.
     */
    fun upNeighbor(): Int? {
        return neighbors["u"]
    }

    fun rightNeighbor(): Int? {
        return neighbors["r"]
    }

    fun downNeighbor(): Int? {
        return neighbors["d"]
    }

    fun leftNeighbor(): Int? {
        return neighbors["l"]
    }

    /**
     * Example: with HORIZONTAL, a box flagged h_we returns null even when it has an r neighbour.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.VERTICAL -> if (isVerticalWordEnd) null else downNeighbor()
            CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordEnd) null else rightNeighbor()
        }
    }

    fun prevNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.VERTICAL -> if (isVerticalWordStart) null else upNeighbor()
            CrosswordsOrientation.HORIZONTAL -> if (isHorizontalWordStart) null else leftNeighbor()
        }
    }

}
