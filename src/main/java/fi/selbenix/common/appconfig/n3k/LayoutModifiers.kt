/*
 * Holds optional layout adjustments read from JSON configuration: uniform-height groups, carousel
 * height uniformity, removal of adjacent placeholder images and conditional reordering of
 * small-group items. The types only carry data, and each reordering rule pairs an expression
 * condition with the rule to apply.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval? = null,
    val reorderSmallGroupItems: SmallGroupItemReordering? = null,
) {
    data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    data class SmallGroupItemReordering(
        val rules: List<ConditionalRule>,
    ) {
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )

        enum class Rule {
            /**
             * Gson reads the JSON string flowTwoColumns into this constant.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }

    data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )
}
