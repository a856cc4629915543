/*
 * Bundles the source, separator and each nodes that TextNodeContent.Join wraps.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNodeJoin(
    val each: List<TextNode>,
    val separator: ExpressionTreeNode,
    val source: ExpressionTreeNode
)
