/*
 * Holds the ad parameters for a prebid call and converts them to and from a positional list.
 * fromList reads twelve values by fixed index and casts each one to its field type. toList writes
 * them back in the same order, so the two methods must change together.
 */
package fi.almenex.prebid_integration

/** Ad data required to make a prebid call */
data class PrebidAdData (
  val uid: String,
  val adUnitId: String,
  val correlator: String,
  val appleId: String,
  val appStoreUrl: String,
  val googlePlayUrl: String,
  val domain: String,
  val iosPrebidAdUnits: Map<String, String>,
  val androidPrebidAdUnits: Map<String, String>,
  val customTargetingLists: Map<String, List<String>>,
  val adSizes: List<Map<String, Long>>,
  val prebidEnabled: Boolean
) {
  companion object {
    @Suppress("LocalVariableName", "UNCHECKED_CAST")
    fun fromList(pigeonVar_list: List<Any?>): PrebidAdData {
      // Indices 0 to 11 must match the order in toList; a list that is too short, or a null or
      // wrongly typed entry, makes the cast or lookup throw.
      val uid = pigeonVar_list[0] as String
      val adUnitId = pigeonVar_list[1] as String
      val correlator = pigeonVar_list[2] as String
      val appleId = pigeonVar_list[3] as String
      val appStoreUrl = pigeonVar_list[4] as String
      val googlePlayUrl = pigeonVar_list[5] as String
      val domain = pigeonVar_list[6] as String
      // Generic casts are unchecked, so only the outer Map or List type is verified here; wrong
      // key, value or element types show up later, when the entries are read.
      val iosPrebidAdUnits = pigeonVar_list[7] as Map<String, String>
      val androidPrebidAdUnits = pigeonVar_list[8] as Map<String, String>
      val customTargetingLists = pigeonVar_list[9] as Map<String, List<String>>
      val adSizes = pigeonVar_list[10] as List<Map<String, Long>>
      val prebidEnabled = pigeonVar_list[11] as Boolean
      return PrebidAdData(uid, adUnitId, correlator, appleId, appStoreUrl, googlePlayUrl, domain, iosPrebidAdUnits, androidPrebidAdUnits, customTargetingLists, adSizes, prebidEnabled)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      uid,
      adUnitId,
      correlator,
      appleId,
      appStoreUrl,
      googlePlayUrl,
      domain,
      iosPrebidAdUnits,
      androidPrebidAdUnits,
      customTargetingLists,
      adSizes,
      prebidEnabled,
    )
  }
}
