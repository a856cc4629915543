/*
 * Plain data holding a font family name and its list of source files.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily (
    val familyName: String,
    val sources: List<FontSource>
)
