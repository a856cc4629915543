package fi.selbenix.common.appconfig.n3k

/**
 * Holds a shadow's color, radius and offsets, each as an ExpressionTreeNode.
 */
data class ElementShadow(
    val color: ExpressionTreeNode,
    val radius: ExpressionTreeNode,
    val offsetX: ExpressionTreeNode,
    val offsetY: ExpressionTreeNode,
)
