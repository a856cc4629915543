/*
 * Maps the JSON strings "l" and "r" to the left and right float sides.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class FloatSide {
    @SerializedName("l")
    LEFT,

    @SerializedName("r")
    RIGHT,
}
