/*
 * Pairs a display name with a product tag, and converts to and from a two-element list with the
 * name first.
 */
package fi.almenex.richie_integration

data class EditionProductItem (
  val displayName: String,
  val productTag: String
)
 {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): EditionProductItem {
      val displayName = pigeonVar_list[0] as String
      val productTag = pigeonVar_list[1] as String
      return EditionProductItem(displayName, productTag)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      displayName,
      productTag,
    )
  }
}
