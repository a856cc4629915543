/*
 * Holds per-box display state for a crossword, scaled to screen pixels, and applies focus,
 * orientation and character changes in place. Each model* method mutates this instance and returns
 * it, so the result passed to PuzzleView.update is this same object. Focus highlights the word
 * through the focused box, which the puzzle supplies for the current orientation.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import kotlin.math.roundToInt

class PuzzleViewModel(private val puzzle: CrosswordsModel, private val scale: Float) {

    private val focusBoxColor = 0x80FFFF00.toInt()
    private val activeRowBoxColor = 0x80D3D3D3.toInt()
    val boxViewModels: HashMap<String, PuzzleBoxViewModel> = HashMap()
    var orientation: CrosswordsOrientation = CrosswordsOrientation.HORIZONTAL
        private set
    val backgroundColor: Int = 0x00000000
    val rect: Rect

    init {
        val puzzleRect = puzzle.rect()
        // Each edge is scaled and rounded on its own, e.g. left 10.4 at scale 2 becomes 21.
        rect = Rect(
            (puzzleRect.left * scale).roundToInt(),
            (puzzleRect.top * scale).roundToInt(),
            (puzzleRect.right * scale).roundToInt(),
            (puzzleRect.bottom * scale).roundToInt()
        )
        createBoxViewModels()
    }

    private fun clearFocus() {
        for (boxViewModel in boxViewModels.values) {
            boxViewModel.backgroundColor = Color.TRANSPARENT
            boxViewModel.hasFocus = false
        }
    }

    private fun createBoxViewModels() {
        var boxIndex = 0
        for (puzzleBox in puzzle.boxes) {
            // The index counts every box of the puzzle, active or not
            val boxIdx = boxIndex++
            if (puzzleBox.active) {
                val rect = puzzleBox.rect()
                val scaledRect = Rect(
                    (rect.left * scale).roundToInt(),
                    (rect.top * scale).roundToInt(),
                    (rect.right * scale).roundToInt(),
                    (rect.bottom * scale).roundToInt()
                )

                val boxViewModel =
                    PuzzleBoxViewModel(
                        boxIdx,
                        puzzleBox.id,
                        scaledRect,
                        0,
                        false,
                        ""
                    )
                // Only active boxes get a view model, keyed by puzzle box id. idx keeps the
                // position in the full box list for wordForBox.
                boxViewModels[puzzleBox.id] = boxViewModel
            }
        }
    }

    /**
     * Linear scan. Focus is cleared before it is set, so at most one box has focus.
     */
    val activeBoxView: PuzzleBoxViewModel?
        get() = boxViewModels.values.find { it.hasFocus }

    fun fillState(): Map<String, String> {
        return boxViewModels.map { it.key to it.value.char }.toMap()
    }

    fun modelWithBoxActivated(boxId: String): PuzzleViewModel {
        val boxViewModel = boxViewModels[boxId]

        if (boxViewModel != null) {
            clearFocus()

            // The returned values are used as box ids. The tapped box gets the focus color, the
            // rest of the word gets the row color, and ids with no view model are skipped. An
            // unknown boxId leaves the model untouched.
            val boxIdx = puzzle.wordForBox(boxViewModel.idx, orientation)

            boxIdx.forEach { currIdx ->
                boxViewModels[currIdx]?.also {
                    if (currIdx == boxId) {
                        it.backgroundColor = focusBoxColor
                        it.hasFocus = true
                    } else {
                        it.backgroundColor = activeRowBoxColor
                    }
                }
            }
        }

        return this
    }

    fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        val boxViewModel = boxViewModels[boxId] ?: return modelWithBoxActivated(boxId)

        // Tapping the box that already has focus flips between horizontal and vertical before the
        // word is recomputed.
        if (boxViewModel.hasFocus) {
            orientation =
                if (orientation == CrosswordsOrientation.VERTICAL) CrosswordsOrientation.HORIZONTAL else CrosswordsOrientation.VERTICAL
        }

        return modelWithBoxActivated(boxId)
    }

    fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
        val boxViewModel = boxViewModels[boxId] ?: return this
        boxViewModel.char = char

        return this
    }

    fun modelWithNoFocus(): PuzzleViewModel {
        clearFocus()

        return this
    }

    fun setFillState(state: Map<String, String>) {
        for ((key, oldVm) in boxViewModels) {
            // Boxes missing from the saved map are reset to empty; extra keys are ignored.
            val newChar = state[key] ?: ""
            oldVm.char = newChar
        }
    }
}
