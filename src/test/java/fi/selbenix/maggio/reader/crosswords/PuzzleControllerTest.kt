/*
 * Builds a three-box crossword, puts a PuzzleController's view into a plain activity and types
 * into its PuzzleBoxTextView, then checks which letter each box holds, which box becomes active
 * next, and that a second controller over the same store path reads the letters back. controller()
 * and type() both idle the main looper, so the assertions see whatever the controller posted
 * there. Box a has b to its right and c below it, so typing across from a moves to b and typing
 * down moves to c.
 */
package fi.selbenix.maggio.reader.crosswords

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executor

/**
 * Typing into a crossword: box a starts a horizontal word (a, b) and a vertical word (a, c).
 */
@RunWith(RobolectricTestRunner::class)
class PuzzleControllerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Both executors given to PuzzleStore run each task on the calling thread, so a save is
     * finished before the typing call returns and a reopened controller can read it at once.
     */
    private val direct = Executor { it.run() }
    private lateinit var activity: Activity
    private lateinit var storePath: String

    /**
     * Each box is a 30-unit square from (x, y): box a gets [0, 0, 30, 30], and the three boxes fit
     * inside the puzzle's 60 by 60 frame.
     */
    private fun box(id: String, x: Float, y: Float, neighbors: Map<String, Int>, flags: List<String>) =
        CrosswordsBoxModel(id, arrayListOf(x, y, x + 30f, y + 30f), true, neighbors, ArrayList(flags))

    private val model = CrosswordsModel(
        "puzzle", arrayListOf(0f, 0f, 60f, 60f), "page", arrayListOf(
            box("a", 0f, 0f, mapOf("r" to 1, "d" to 2), listOf("h_ws", "v_ws")),
            box("b", 30f, 0f, mapOf("l" to 0), listOf("h_we", "v_ws", "v_we")),
            box("c", 0f, 30f, mapOf("u" to 0), listOf("v_we", "h_ws", "h_we"))
        )
    )

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        storePath = File(tmp.root, "puzzlepage1").absolutePath
    }

    /**
     * Each call makes a new controller over the same storePath, so a second call in one test acts
     * as a reader opening the puzzle again.
     */
    private fun controller(): PuzzleController {
        val controller = PuzzleController(activity, model, 1f, PuzzleStore(storePath, direct, direct))
        activity.setContentView(controller.view)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun editText(controller: PuzzleController) = controller.view.getChildAt(0) as PuzzleBoxTextView

    /**
     * Appending to the field's text is how a keyboard would type; idling then runs what the
     * controller posted in response.
     */
    private fun type(controller: PuzzleController, text: String) {
        editText(controller).text!!.append(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun charOf(controller: PuzzleController, id: String) = controller.viewModel.boxViewModels[id]!!.char

    @Test
    fun typedLettersFillTheWordAndAreKeptForTheNextReader() {
        val controller = controller()
        controller.boxTapped("a")
        type(controller, "x")
        assertEquals("X", charOf(controller, "a"))
        // The lower-case x is kept as upper case, and the active box moves along the horizontal
        // word to b.
        assertEquals("b", controller.viewModel.activeBoxView!!.id)

        // Only letters and digits get into a box.
        type(controller, "-")
        // The hyphen is dropped and b stays active, which is why the 7 typed next lands in b.
        assertEquals("", charOf(controller, "b"))
        type(controller, "7")
        assertEquals("7", charOf(controller, "b"))

        // Nothing was typed into c, so it comes back empty while a and b come back from the store.
        val reopened = controller()
        assertEquals("X", charOf(reopened, "a"))
        assertEquals("7", charOf(reopened, "b"))
        assertEquals("", charOf(reopened, "c"))
    }

    @Test
    fun tabSwitchesTheDirectionOfTyping() {
        val controller = controller()
        controller.boxTapped("a")
        val connection = editText(controller).onCreateInputConnection(EditorInfo())
        // The Tab key goes through the field's input connection; after it, typing in a moves down
        // to c instead of across to b.
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB))
        assertEquals(CrosswordsOrientation.VERTICAL, controller.viewModel.orientation)
        type(controller, "q")
        assertEquals("Q", charOf(controller, "a"))
        assertEquals("c", controller.viewModel.activeBoxView!!.id)
    }
}
