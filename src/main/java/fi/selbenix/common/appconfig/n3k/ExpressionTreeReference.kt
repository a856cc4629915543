/*
 * A named reference, with an optional chain of specifiers applied after the name.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?,
)
