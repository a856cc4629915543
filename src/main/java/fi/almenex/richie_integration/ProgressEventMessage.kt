/*
 * Holds one edition's download progress and converts it to and from the field list the codec
 * sends.
 */
package fi.almenex.richie_integration

/** Download progress of one edition, in whole percent. */
data class ProgressEventMessage (
  val editionId: String,
  val progress: Long
)
 {
  companion object {
    /**
     * Reads fields by position, in toList's order.
     */
    fun fromList(pigeonVar_list: List<Any?>): ProgressEventMessage {
      val editionId = pigeonVar_list[0] as String
      val progress = pigeonVar_list[1] as Long
      return ProgressEventMessage(editionId, progress)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      editionId,
      progress,
    )
  }
}
