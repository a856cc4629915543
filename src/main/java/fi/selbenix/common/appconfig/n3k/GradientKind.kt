/*
 * Gradient kind enum with a single value, which Gson reads from the JSON string "linear".
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class GradientKind {
    @SerializedName("linear") LINEAR
}
