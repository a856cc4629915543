/*
 * Describes one edition: ids, names, timestamp, cover size, tags, a free flag and an optional
 * description. It converts to and from a ten-element list, and fromList and toList share the same
 * order.
 */
package fi.almenex.richie_integration

data class EditionItem (
  val editionId: String,
  val title: String,
  val productName: String,
  val timestamp: Long,
  val coverImageWidth: Long,
  val coverImageHeight: Long,
  val organizationTag: String,
  val productTag: String,
  val isFree: Boolean,
  val description: String? = null
)
 {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): EditionItem {
      val editionId = pigeonVar_list[0] as String
      val title = pigeonVar_list[1] as String
      val productName = pigeonVar_list[2] as String
      val timestamp = pigeonVar_list[3] as Long
      val coverImageWidth = pigeonVar_list[4] as Long
      val coverImageHeight = pigeonVar_list[5] as Long
      val organizationTag = pigeonVar_list[6] as String
      val productTag = pigeonVar_list[7] as String
      val isFree = pigeonVar_list[8] as Boolean
      // Index 9 is read by position, so it must exist even when there is no description. A
      // nine-element list throws instead of falling back to the null default.
      val description = pigeonVar_list[9] as String?
      return EditionItem(editionId, title, productName, timestamp, coverImageWidth, coverImageHeight, organizationTag, productTag, isFree, description)
    }
  }
  /**
   * Keeps the same order as fromList, so fromList(item.toList()) equals item.
   */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      editionId,
      title,
      productName,
      timestamp,
      coverImageWidth,
      coverImageHeight,
      organizationTag,
      productTag,
      isFree,
      description,
    )
  }
}
