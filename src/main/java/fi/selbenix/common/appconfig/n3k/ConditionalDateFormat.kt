/*
 * Pairs a condition expression with the DateFormat that goes with it.
 */
package fi.selbenix.common.appconfig.n3k

data class ConditionalDateFormat(
    val conditional: ExpressionTreeNode,
    val dateFormat: DateFormat,
)
