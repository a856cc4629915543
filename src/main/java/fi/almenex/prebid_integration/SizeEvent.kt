/*
 * Holds a uid with a height and width, and converts to and from a list in that order: uid, height,
 * width.
 */
package fi.almenex.prebid_integration

data class SizeEvent (
  val uid: String,
  val height: Double,
  val width: Double
)
 {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): SizeEvent {
      val uid = pigeonVar_list[0] as String
      val height = pigeonVar_list[1] as Double
      val width = pigeonVar_list[2] as Double
      return SizeEvent(uid, height, width)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      uid,
      height,
      width,
    )
  }
}
