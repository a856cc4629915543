/*
 * The steps that can follow a reference: member access by name, indexing by an expression, or a
 * call with expression arguments. Each step points to the next through its own specifier, which
 * makes a singly linked chain that ends at null. Index and Call steps embed full expression trees.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {
    data class Name(
        val name: String,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false,
    ) : ExpressionTreeReferenceSpecifier()

    data class Index(
        val value: ExpressionTreeNode,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false,
    ) : ExpressionTreeReferenceSpecifier()

    data class Call(
        val parameters: ArrayList<ExpressionTreeNode>,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false,
    ) : ExpressionTreeReferenceSpecifier()

    /**
     * Reads the optional flag from whichever variant this is. The when has no else branch, so a
     * new variant will not compile until it is handled here.
     */
    val isOptional: Boolean
        get() = when (this) {
            is Name -> optional
            is Index -> optional
            is Call -> optional
        }

    val asName: Name?
        get() = if (this is Name) this else null
    val asIndex: Index?
        get() = if (this is Index) this else null
    val asCall: Call?
        get() = if (this is Call) this else null
}
