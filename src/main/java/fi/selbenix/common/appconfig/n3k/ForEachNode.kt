/*
 * Plain data for a layout node with required content and source expressions, and optional layout,
 * alignment, width and inclusion settings.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode (
    val childLayout: ChildLayout?,
    val content: ContainerContentNode,
    val flowAlignment: FlowAlignment?,
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
    val width: ExpressionTreeNode?
)
