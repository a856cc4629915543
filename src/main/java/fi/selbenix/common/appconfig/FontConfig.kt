/*
 * Holds a font name and size, read from JSON keys of the same names.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

data class FontConfig(
    @SerializedName("name")
    val name: String,
    @SerializedName("size")
    val size: Float
)
