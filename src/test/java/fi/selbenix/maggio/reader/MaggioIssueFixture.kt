package fi.selbenix.maggio.reader

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Test fixtures: a tiny issue package (metadata XML and Archive.tar, AES/CBC encrypted as the
 * reader decrypts them), a loopback HTTP server for it, and Maggio configured with a download queue.
 */
object MaggioIssueFixture {
    const val KEY = "00112233445566778899aabbccddeeff"
    const val IV = "0102030405060708090a0b0c0d0e0f10"

    fun configureMaggio(context: Context, manager: AdManager? = null) {
        val method = Maggio::class.java.getDeclaredMethod("invalidateInstance")
        method.isAccessible = true
        method.invoke(null)
        val queue = URLDownloadQueue("maggio test", context)
        val networking = object : AppdataNetworking, IUrlDownloadQueue by queue, UrlDownloadFactory by queue.urlDownloadFactory {}
        val adManager = object : AdManager(false) {
            override fun getAppdataNetworking(): AppdataNetworking = networking
        }
        val display = context.getSystemService(WindowManager::class.java).defaultDisplay
        Maggio.configureInstance(manager ?: adManager, display, context)
    }

    fun metadataXml(guid: String, version: Int = 3, spreads: Boolean = false, withAd: Boolean = false): String {
        fun page(n: Int, extra: String = "") =
            "<page><guid>p$n</guid><analytics_id>a$n</analytics_id><verticalpage width=\"600\" height=\"800\" original_width=\"595\" original_height=\"842\">" +
                "<ppreview>file://pages/$n.jpg</ppreview>$extra</verticalpage></page>"
        val ad = if (!withAd) "" else
            "<item><id>4</id><guid>i4</guid><title>Ad</title><intent>not_shown_in_toc</intent>" +
                "<page><guid>p4</guid><verticalpage width=\"600\" height=\"800\"><objects_positioned><object><type>ad</type>" +
                "<richie_ad tag=\"ad1\" url=\"http://127.0.0.1:1/ad1.zip\" size=\"10\"/></object></objects_positioned></verticalpage></page></item>"
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<issue guid=\"$guid\" use_spreads=\"$spreads\" maximum_zoom_factor=\"4\" metadata_version=\"$version\" package_version=\"$version\"" +
            " zoom_enabled=\"true\" published_date=\"2026-12-01 06:00:00 +0200\" display_type=\"android_webp_800\"" +
            " product_name=\"Daily\" product_tag=\"daily\" product=\"daily-product\">" +
            "<prerenderportraitsize_unzoomed/><issuedescription>Issue one</issuedescription><items>" +
            "<item><id>1</id><guid>i1</guid><category>Front</category><title>Cover</title><spread_layout>right</spread_layout>" +
            page(1, "<content_data>file://pages/1.json</content_data>") + "</item>" +
            "<item><id>2</id><guid>i2</guid><category>News</category><title>Town news</title><author>Reporter</author>" +
            page(2) + page(3) + "</item>" + ad +
            "</items></issue>\n"
    }

    const val CONTENT_DATA = "{\"links\":[{\"url\":\"https://example.com/a\",\"area\":[10,20,110,70]}]," +
        "\"crosswords\":[{\"id\":\"x1\",\"bounds\":[0,0,200,100],\"coordinate_space\":\"page\",\"boxes\":[" +
        "{\"id\":\"b0\",\"b\":[0,0,100,100],\"a\":true,\"n\":{\"r\":1},\"f\":[\"h_ws\"]}," +
        "{\"id\":\"b1\",\"b\":[100,0,200,100],\"a\":true,\"n\":{\"l\":0},\"f\":[\"h_we\"]}]}]}"

    private fun jpeg(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", out)
        return out.toByteArray()
    }

    fun archive(): ByteArray {
        val out = ByteArrayOutputStream()
        TarArchiveOutputStream(out).use { tar ->
            val files = linkedMapOf(
                "pages/1.jpg" to jpeg(), "pages/2.jpg" to jpeg(), "pages/3.jpg" to jpeg(),
                "pages/1.json" to CONTENT_DATA.toByteArray()
            )
            for ((name, bytes) in files) {
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }

    /** AES/CBC/NoPadding, the input filled up to whole blocks with spaces. */
    fun encrypt(plain: ByteArray, key: String = KEY): ByteArray {
        val padded = plain.copyOf((plain.size + 15) / 16 * 16).also { it.fill(' '.code.toByte(), plain.size, it.size) }
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(key), "AES"), IvParameterSpec(hex(IV)))
        return cipher.doFinal(padded)
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Serves the package; [archiveHandler] may take over the archive requests. */
    class Server(
        val metadata: ByteArray,
        val archive: ByteArray,
        val archiveHandler: ((HttpExchange) -> Boolean)? = null,
        val beforeMetadata: (() -> Unit)? = null,
    ) {
        val requests: MutableList<Pair<String, String?>> = Collections.synchronizedList(mutableListOf())
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requests.add(exchange.requestURI.path to exchange.requestHeaders.getFirst("Range"))
                try {
                    when (exchange.requestURI.path) {
                        "/metadata.xml" -> {
                            beforeMetadata?.invoke()
                            send(exchange, 200, metadata)
                        }
                        "/Archive.tar" -> if (archiveHandler?.invoke(exchange) != true) sendRanged(exchange, archive)
                        else -> send(exchange, 404, ByteArray(0))
                    }
                } finally {
                    exchange.close()
                }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        val baseUrl = "http://127.0.0.1:${server.address.port}"

        fun stop() = server.stop(0)

        companion object {
            fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) exchange.responseBody.write(body)
            }

            fun sendRanged(exchange: HttpExchange, body: ByteArray) {
                val range = exchange.requestHeaders.getFirst("Range")
                if (range == null) return send(exchange, 200, body)
                val start = range.removePrefix("bytes=").substringBefore('-').toInt()
                if (start >= body.size) return send(exchange, 416, ByteArray(0))
                exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
                send(exchange, 206, body.copyOfRange(start, body.size))
            }
        }
    }

    /** Runs the main looper, where the loading callbacks arrive, until [condition] holds. */
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
