/*
 * Concrete text style in which alignment, color, family, style and weight are fixed values. Size
 * and the spacing fields stay expressions, and only size is required.
 */
package fi.selbenix.common.appconfig.n3k

public data class TextStyleValue(
    val alignment: TextAlignment,
    val color: ColorVariantsOrReference,
    val extraHeight: ExpressionTreeNode?,
    val family: String,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode,
    val style: FontStyle,
    val weight: Int,
)
