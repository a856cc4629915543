/*
 * Drives one crossword. Each view event replaces the view model with one returned by its modelWith
 * methods, pushes that model to the view, and saves changes through the store. Navigation uses the
 * box model's neighbour lookups in the view model's current orientation. The listener is held
 * weakly; it is told when this puzzle takes focus, and when a character is first entered while no
 * saved state exists.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore
) : PuzzleViewListener {

    interface PuzzleControllerListener {

        fun userDidEnterFirstCharacter(controller: PuzzleController)

        fun onFocusReceived(controller: PuzzleController)

    }

    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)
    val view: PuzzleView

    private var listener: WeakReference<PuzzleControllerListener>? = null
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator

    init {
        val puzzleView = PuzzleView(context, viewModel)
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(puzzleView, context)
        puzzleView.setListener(this)
        view = puzzleView
        // Runs last, after the view and coordinator exist, because its callback updates the view.
        loadState()
    }

    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = listener?.let { WeakReference(it) }
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    private fun goNextFrom(id: String) {
        val boxModel = viewModel.boxViewModels[id] ?: return
        // Stops without change at a word end, or when the id has no box view model.
        val nextIdx = model.boxes[boxModel.idx].nextNeighbor(viewModel.orientation) ?: return
        val nextBox = model.boxes[nextIdx]

        viewModel = viewModel.modelWithBoxActivated(nextBox.id)
        view.update(viewModel)
    }

    private fun goPreviousFrom(id: String) {
        val boxModel = viewModel.boxViewModels[id] ?: return
        val prevIdx = model.boxes[boxModel.idx].prevNeighbor(viewModel.orientation) ?: return
        val prevBox = model.boxes[prevIdx]

        viewModel = viewModel.modelWithBoxActivated(prevBox.id)
        view.update(viewModel)
    }

    override fun goBack() {
        val boxViewModel = viewModel.activeBoxView ?: return
        goPreviousFrom(boxViewModel.id)
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)

        listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxId: String, newChar: String) {
        // Empty or whitespace-only input counts as erasing, so the active box does not advance.
        val isWriting = newChar.isNotEmpty() && !newChar.isBlank()
        viewModel = viewModel.modelWithCharChange(boxId, newChar)
        // saveState reads viewModel only when the store's callback runs, not at this point.
        saveState()

        if (isWriting) {
            goNextFrom(boxId)
        }

        view.update(viewModel)
    }

    override fun switchOrientation() {
        val boxViewModel = viewModel.activeBoxView ?: return

        // Applies a tap on the active box, the same path a user tap takes.
        viewModel = viewModel.modelWithBoxTapped(boxViewModel.id)
        view.update(viewModel)
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom,
        )
    }

    private fun saveState() {
        // The first save on a puzzle with no stored state notifies the listener and the highlight
        // coordinator, and only then writes.
        store.exists { exists ->
            if (!exists) {
                listener?.get()?.userDidEnterFirstCharacter(this)

                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }

            store.saveState(viewModel)
        }
    }

    private fun loadState() {
        store.loadState(viewModel) { newModel ->
            viewModel = newModel
            view.update(newModel)
        }
    }

}
