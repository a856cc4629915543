/*
 * Holds padding either as a fixed amount with a size unit or as an expression tree that is
 * evaluated elsewhere.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {
    /**
     * The as? cast returns this padding when it is an Expression, and null when it is a Value.
     */
    val asExpression: Expression?
        get() = this as? Expression

    val asValue: Value?
        get() = this as? Value

    data class Value(
        val amount: Double,
        val unit: SizeUnit,
    ) : ParsedPadding()

    data class Expression(
        val expr: ExpressionTreeNode
    ) : ParsedPadding()
}
