/*
 * Holds the settings of one image element read from JSON: its placement, size and source are
 * ExpressionTreeNode values rather than literals, so they are resolved later by their evaluator.
 * Enum constants map lowercase JSON strings through Gson's SerializedName, and Mode translates
 * into ScaledImageUrlProvider's scaling mode.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.ui.ScaledImageUrlProvider

data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val mode: Mode,
    val imageCrop: Crop,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val sizeParameters: SizeParameters,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {

    /**
     * Pairs a condition expression with alternative midY, x and y expressions, each of which may
     * be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )

    enum class Crop {
        @SerializedName("none")
        NONE,
        @SerializedName("circle")
        CIRCLE
    }

    enum class Mode {
        @SerializedName("fit")
        FIT,
        @SerializedName("fill")
        FILL;

        val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode
            get() {
                return when (this) {
                    FIT -> ScaledImageUrlProvider.ScaledImageMode.FIT

                    // Fill is requested as a crop from the scaled image provider; the when is
                    // exhaustive, so any new Mode constant needs its own branch here.
                    FILL -> ScaledImageUrlProvider.ScaledImageMode.CROP
                }
            }
    }

    enum class SizeParameters {
        @SerializedName("screen")
        SCREEN,
        @SerializedName("layout")
        LAYOUT,
        @SerializedName("none")
        NONE
    }

}
