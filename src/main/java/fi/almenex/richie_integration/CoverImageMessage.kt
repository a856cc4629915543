/*
 * Carries an edition id with a width and height, and converts to and from a three-element list in
 * that order.
 */
package fi.almenex.richie_integration

data class CoverImageMessage (
  val editionId: String,
  val width: Long,
  val height: Long
)
 {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): CoverImageMessage {
      val editionId = pigeonVar_list[0] as String
      // Both sizes must arrive as Long, because a boxed Int fails the cast.
      val width = pigeonVar_list[1] as Long
      val height = pigeonVar_list[2] as Long
      return CoverImageMessage(editionId, width, height)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      editionId,
      width,
      height,
    )
  }
}
