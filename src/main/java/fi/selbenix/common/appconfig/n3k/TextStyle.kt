/*
 * A text style held either as a concrete TextStyleValue or as an ExpressionTreeNode, and exactly
 * one of the two.
 */
package fi.selbenix.common.appconfig.n3k

public sealed class TextStyle {
    public data class Value(public val value: TextStyleValue) : TextStyle()
    public data class Expression(public val expr: ExpressionTreeNode) : TextStyle()

    /**
     * Safe casts that return null for the other variant instead of throwing.
     */
    public val asExpression: Expression?
        get() {
            return this as? Expression
        }

    public val asValue: Value?
        get() {
            return this as? Value
        }
}
