/*
 * Pairs an event type with a map of nullable strings, and converts to and from a two-element list.
 */
package fi.almenex.richie_integration

data class AnalyticsEventMessage (
  val type: AnalyticsEventMessageType,
  val description: Map<String?, String?>
)
 {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): AnalyticsEventMessage {
      // Element 0 must already be an AnalyticsEventMessageType instance, because a raw Int fails
      // this cast.
      val type = pigeonVar_list[0] as AnalyticsEventMessageType
      val description = pigeonVar_list[1] as Map<String?, String?>
      return AnalyticsEventMessage(type, description)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      type,
      description,
    )
  }
}
