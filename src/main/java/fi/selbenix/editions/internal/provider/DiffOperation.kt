/*
 * Holds one diff step decoded by Gson: the issue UUID from guid, its index, an ADD or REMOVE op,
 * and a nullable issue string read through RawJsonAdapter.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class DiffOperation(@SerializedName("guid")
                         val uuid: UUID,
                         @SerializedName("index")
                         val index: Int,
                         @SerializedName("op")
                         val operation: DiffOperationType,
                         @SerializedName("issue")
                         @JsonAdapter(RawJsonAdapter::class)
                         val issue: String?)
