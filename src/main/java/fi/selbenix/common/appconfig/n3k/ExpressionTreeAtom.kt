/*
 * Represents a leaf of an expression tree as one of four kinds: a plain number, a number with a
 * SizeUnit, a string or a reference. Each getAs accessor returns the receiver when it is that kind
 * and null otherwise.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

sealed class ExpressionTreeAtom {
    fun getAsNumber(): Number? =
        when (this) {
            is Number -> this
            is String -> null
            is Reference -> null
            is NumberAndUnit -> null
        }

    fun getAsNumberAndUnit(): NumberAndUnit? =
        when (this) {
            is Number -> null
            is String -> null
            is Reference -> null
            is NumberAndUnit -> this
        }

    fun getAsString(): String? =
        when (this) {
            is Number -> null
            is String -> this
            is Reference -> null
            is NumberAndUnit -> null
        }

    fun getAsReference(): Reference? =
        when (this) {
            is Number -> null
            is String -> null
            is Reference -> this
            is NumberAndUnit -> null
        }

    data class Number(
        val number: Double,
    ) : ExpressionTreeAtom()

    /**
     * This type is read from the object nested under n_u, so its fields use the short keys n and
     * u.
     */
    data class NumberAndUnit(
        @SerializedName("n")
        val number: Double,
        @SerializedName("u")
        val unit: SizeUnit,
    ) : ExpressionTreeAtom()

    /**
     * The nested class named String hides kotlin.String inside this class, so the field type has
     * to be written with its full name.
     */
    data class String(
        val string: kotlin.String,
    ) : ExpressionTreeAtom()

    data class Reference(
        @SerializedName("ref")
        val reference: ExpressionTreeReference,
    ) : ExpressionTreeAtom()
}
