/*
 * Builds small zip and tar archives in memory and extracts them with Unzip and Untar into a
 * TemporaryFolder. The tests check file contents, listener callbacks, and refusal of paths that
 * climb out of the destination. The zip and tar helpers take name/content pairs, where a null
 * content makes an entry with no data, used for folder names ending in a slash. Recorder filters
 * files through shouldExtractFile and logs onStart, onExtractedFile and onComplete in call order,
 * so a test can assert the exact sequence. extract is called with either a File or an InputStream
 * and returns success as a Boolean.
 */
package fi.selbenix.common.extraction

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Entries are written in the given order, and a null content writes an entry with no bytes.
     */
    private fun zip(vararg entries: Pair<String, String?>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for ((name, content) in entries) {
                zip.putNextEntry(ZipEntry(name))
                content?.let { zip.write(it.toByteArray()) }
                zip.closeEntry()
            }
        }
    }.toByteArray()

    private fun tar(vararg entries: Pair<String, String?>): ByteArray = ByteArrayOutputStream().also { out ->
        TarArchiveOutputStream(out).use { tar ->
            for ((name, content) in entries) {
                val entry = TarArchiveEntry(name)
                // A tar header needs the size before the data is written; String.length equals the
                // byte count here because the test contents are ASCII.
                content?.let { entry.size = it.length.toLong() }
                tar.putArchiveEntry(entry)
                content?.let { tar.write(it.toByteArray()) }
                tar.closeArchiveEntry()
            }
        }
    }.toByteArray()

    /** Records the listener calls and extracts only the files whose path does not end in ".skip". */
    private class Recorder : Extractor.Listener() {
        val calls = mutableListOf<String>()
        override fun onStart() { calls += "start" }
        override fun shouldExtractFile(filePath: String, size: Long) = !filePath.endsWith(".skip")
        override fun onExtractedFile(filePath: String) { calls += "file $filePath" }
        override fun onComplete(extractor: Extractor, successful: Boolean) { calls += "complete $successful" }
    }

    @Test
    fun unzipsIntoTheFolderWithTheListenersFilter() {
        // The archive holds a folder entry, one file to extract and one file the Recorder filter
        // rejects.
        val archive = tmp.newFile("a.zip").apply { writeBytes(zip("docs/" to null, "docs/a.txt" to "alpha", "b.skip" to "beta")) }
        val destination = File(tmp.root, "out")
        val recorder = Recorder()

        val unzip = Unzip().apply { setListener(recorder) }

        assertTrue(unzip.extract(archive, destination))
        assertEquals("alpha", File(destination, "docs/a.txt").readText())
        assertFalse(File(destination, "b.skip").exists())
        // Neither the docs/ folder entry nor the filtered b.skip produces a file callback.
        assertEquals(listOf("start", "file docs/a.txt", "complete true"), recorder.calls)
        // Only the extracted file is left: no temp files beside it.
        assertEquals(listOf("a.txt"), File(destination, "docs").list()!!.toList())
    }

    @Test
    fun untarsIntoTheFolder() {
        val destination = File(tmp.root, "out")

        val ok = Untar().extract(ByteArrayInputStream(tar("set/" to null, "set/one.txt" to "1", "set/two.txt" to "22")), destination)

        assertTrue(ok)
        assertEquals("1", File(destination, "set/one.txt").readText())
        assertEquals("22", File(destination, "set/two.txt").readText())
    }

    @Test
    fun extractsAFileWithAOneCharacterName() {
        val destination = File(tmp.root, "out")

        // Single-character names extract both at the root and inside a subfolder.
        assertTrue(Unzip().extract(ByteArrayInputStream(zip("a" to "x", "d/b" to "y")), destination))
        assertEquals("x", File(destination, "a").readText())
        assertEquals("y", File(destination, "d/b").readText())
    }

    @Test
    fun refusesEntriesThatLeaveTheFolder() {
        val destination = File(tmp.root, "out")
        val recorder = Recorder()

        // fine.txt comes first, so it is extracted and reported before ../evil.txt makes the whole
        // extraction return false.
        val ok = Unzip().apply { setListener(recorder) }
            .extract(ByteArrayInputStream(zip("fine.txt" to "ok", "../evil.txt" to "x")), destination)
        val okTar = Untar().extract(ByteArrayInputStream(tar("../../evil2.txt" to "x")), destination)

        assertFalse(ok)
        assertFalse(okTar)
        assertFalse(File(tmp.root, "evil.txt").exists())
        // Two levels up from tmp.root/out lands beside tmp.root, so this check looks in tmp.root's
        // parent.
        assertFalse(File(tmp.root.parentFile, "evil2.txt").exists())
        // onComplete still runs after the refusal, and reports false.
        assertEquals(listOf("start", "file fine.txt", "complete false"), recorder.calls)
    }
}
