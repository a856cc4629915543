/*
 * Holds one text element as expression trees for size, position, colour, link, tapping and
 * inclusion, plus a required text style and content of exactly one TextNodeContent variant, whose
 * Concatenate and Join forms nest further TextNodes.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Text element with its content, style and layout expressions.
 */
data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val content: TextNodeContent,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val link: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val tapTarget: ExpressionTreeNode?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?
) {
    // Shortcuts to the value of whichever content variant is set
    val concatenate: List<TextNode>? = (content as? TextNodeContent.Concatenate)?.concatenate
    /**
     * At most one of these is non-null; as body properties they stay out of equals, hashCode and
     * toString.
     */
    val join: TextNodeJoin? = (content as? TextNodeContent.Join)?.join
    val source: ExpressionTreeNode? = (content as? TextNodeContent.Source)?.source

    /**
     * Pairs a condition with alternative values for the node's x, y, midY and firstBaseline.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    )
}
