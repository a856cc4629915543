/*
 * Checks that PicassoCronetDownloader lets Picasso fetch images from a loopback server. A known
 * PNG decodes to its real size, and a 404 surfaces as an IOException. All blocking work runs on a
 * single worker thread, and the test waits on that thread's futures.
 */
package fi.selbenix.common

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.networking.NetworkStateProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PicassoCronetDownloaderTest {
    /**
     * A 3 by 2 PNG encoded with ImageIO, so the decoded bitmap's size can be checked.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        .toByteArray()

    @Test
    fun servesPicassoImagesOverCronet() {
        val app = RuntimeEnvironment.getApplication()
        val server = LoopbackServer { exchange ->
            if (exchange.requestURI.path == "/cover.png") exchange.respond(200, png, "Content-Type" to "image/png")
            else exchange.respond(404)
        }
        // Picasso's synchronous get() and the downloader's creation must run off the main thread.
        val worker = Executors.newSingleThreadExecutor()
        try {
            // get() blocks the test thread until the downloader exists.
            val downloader = worker.submit(Callable { PicassoCronetDownloader.create(app, NetworkStateProvider(app)) }).get()
            val picasso = Picasso.Builder(app).downloader(downloader).build()

            val bitmap: Bitmap = worker.submit(Callable { picasso.load(server.baseUrl + "/cover.png").get() }).get()
            // runCatching keeps the failure so that its cause can be inspected.
            val missing = runCatching { worker.submit(Callable { picasso.load(server.baseUrl + "/gone.png").get() }).get() }

            assertEquals(3, bitmap.width)
            assertEquals(2, bitmap.height)
            // The future wraps the downloader's error in an ExecutionException, and the 404 must
            // appear inside it as an IOException.
            assertTrue((missing.exceptionOrNull() as ExecutionException).cause is IOException)
            picasso.shutdown()
        } finally {
            // shutdownNow and stop run even if an assertion fails, so neither the thread nor the
            // port outlives the test.
            worker.shutdownNow()
            server.stop()
        }
    }
}
