package fi.almenex.richie_integration

import org.junit.Assert.assertEquals
import org.junit.Test

/** The Pigeon classes of richie_integration survive the codec in both directions. */
class RichiePigeonCodecTest {
    private val codec = RichieIntegrationSessionApi.codec

    private fun roundTrip(value: Any?): Any? = codec.decodeMessage(codec.encodeMessage(value))

    @Test
    fun pigeonClassesRoundTrip() {
        val values = listOf(
            EditionItem("b7f7c8a2-5a4d-4a51-9d1e-0d1f2a3b4c5d", "Morning", "Daily", 1_700_000_000_000L,
                1240L, 1754L, "org", "org/daily", true, null),
            EditionProductItem("Daily", "org/daily"),
            CoverImageMessage("b7f7c8a2-5a4d-4a51-9d1e-0d1f2a3b4c5d", 300L, 400L),
            ProgressEventMessage("b7f7c8a2-5a4d-4a51-9d1e-0d1f2a3b4c5d", 43L),
            AnalyticsEventMessage(AnalyticsEventMessageType.ANALYTICS_DID_OPEN_LINK, mapOf<String?, String?>("url" to "https://a.b/c", "page" to null)),
            AnalyticsEventMessageType.ANALYTICS_DID_UNKNOWN,
        )
        assertEquals(values, roundTrip(values))
    }
}
