/*
 * Pairs a light and a dark Color; single uses one for both.
 */
package fi.selbenix.common.appconfig.n3k

data class ColorVariants(val light: Color, val dark: Color) {
    companion object {
        fun single(color: Color) = ColorVariants(light = color, dark = color)
    }
}
