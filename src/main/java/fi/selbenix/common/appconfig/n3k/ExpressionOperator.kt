/*
 * Lists the operators that ExpressionOperatorDeserializer maps from their JSON symbol strings.
 */
package fi.selbenix.common.appconfig.n3k

enum class ExpressionOperator {
    ADDITION,
    SUBTRACTION,
    MULTIPLICATION,
    DIVISION,
    EQUALS,
    NOT_EQUALS,
    LT,
    GT,
    LTE,
    GTE,
    AND,
    OR,
    NIL_COALESCE,
}
