/*
 * Holds optional layout content, where rootWidth is a plain number, not an expression node.
 */
package fi.selbenix.common.appconfig.n3k

data class ScreenLayoutContentNode(
    val backgroundColor: ExpressionTreeNode?,
    val columns: ScreenColumns?,
    val rootWidth: Double?
)
