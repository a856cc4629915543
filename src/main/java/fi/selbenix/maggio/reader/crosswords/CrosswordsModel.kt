/*
 * Holds one crossword's bounds, its coordinate space label and its boxes, and gathers the box ids
 * of the word that runs through a given box.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF
import com.google.gson.annotations.SerializedName

class CrosswordsModel(
    @SerializedName("id") val id: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
    @SerializedName("coordinate_space") val coordinateSpace: String,
    @SerializedName("boxes") val boxes: ArrayList<CrosswordsBoxModel>
) {

    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    /**
     * Walks forward with nextNeighbor to the word end, then backward with prevNeighbor to the word
     * start. The list is therefore not in reading order: for word boxes A, B, C, D and boxIdx at
     * C, it returns [C, D, B, A].
     */
    fun wordForBox(boxIdx: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val boxesForWord = arrayListOf<String>()
        val box = boxes[boxIdx]

        boxesForWord.add(box.id)

        var nextNeighborIdx = box.nextNeighbor(orientation)
        while (nextNeighborIdx != null) {
            val nextBox = boxes[nextNeighborIdx]
            boxesForWord.add(nextBox.id)
            nextNeighborIdx = nextBox.nextNeighbor(orientation)
        }

        var prevNeighborIdx = box.prevNeighbor(orientation)
        while (prevNeighborIdx != null) {
            val prevBox = boxes[prevNeighborIdx]
            boxesForWord.add(prevBox.id)
            prevNeighborIdx = prevBox.prevNeighbor(orientation)
        }

        return boxesForWord
    }
}
