/*
 * Holds either an inline ColorVariants or a reference made of a list of strings.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    /**
     * The safe casts give null when the instance is the other subtype.
     */
    val asRef get() = this as? Ref
    val asValue get() = this as? Value

    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()
}
