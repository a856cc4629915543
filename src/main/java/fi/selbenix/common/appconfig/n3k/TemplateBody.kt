/*
 * A template body is either a text style or an expression tree; the accessors return null for the
 * other variant.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class TextStyle(
        val textStyleTemplate: TextStyleTemplate
    ) : TemplateBody()

    data class Expression(
        val expr: ExpressionTreeNode
    ) : TemplateBody()

    val asExpression: Expression? get() = this as? Expression

    val asTextStyle: TextStyle? get() = this as? TextStyle
}
