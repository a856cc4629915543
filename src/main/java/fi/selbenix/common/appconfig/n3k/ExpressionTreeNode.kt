/*
 * A binary expression tree in which each node is either a leaf holding an atom or an operator
 * applied to exactly two child nodes.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Atom(val atom: ExpressionTreeAtom) : ExpressionTreeNode()

    data class Operation(
        val op: ExpressionOperator,
        val left: ExpressionTreeNode,
        val right: ExpressionTreeNode,
    ) : ExpressionTreeNode()

    val asAtom: Atom?
        get() = if (this is Atom) this else null
    val asOperation: Operation?
        get() = if (this is Operation) this else null
}
