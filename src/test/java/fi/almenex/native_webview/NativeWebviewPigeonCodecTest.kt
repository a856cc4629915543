package fi.almenex.native_webview

import org.junit.Assert.assertEquals
import org.junit.Test

/** The Pigeon classes of native_webview survive the codec in both directions. */
class NativeWebviewPigeonCodecTest {
    @Test
    fun pigeonClassesRoundTrip() {
        val codec = NativeWebViewFlutterApi.codec
        val values = listOf(
            FlowplayerContent(ContentType.FLOWPLAYER, "https://video.test/p", "w1", autoPlay = true, loop = false),
            HtmlContent(ContentType.HTML, "https://page.test/", "h1"),
            HeightEvent("w1", 812.5),
            WebviewEvent("w1", Status.ENDED),
        )
        assertEquals(values, codec.decodeMessage(codec.encodeMessage(values)))
    }
}
