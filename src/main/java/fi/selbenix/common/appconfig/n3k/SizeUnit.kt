/*
 * Lists three size units, which Gson maps to the JSON strings pt, px and sp.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class SizeUnit {
    @SerializedName("pt") PT,
    @SerializedName("px") PX,
    @SerializedName("sp") SP
}
