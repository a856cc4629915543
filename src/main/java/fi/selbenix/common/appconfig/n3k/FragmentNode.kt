/*
 * Plain data holding a required source expression and an optional inclusion condition.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode (
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode
)
