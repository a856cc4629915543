/*
 * Lays a page's crossword puzzles over a spread view. For each puzzle in the page model it builds
 * a store and a controller, adds the controller's view to one shared container, and hands that
 * container to the host as an auxiliary view. The manager listens to every controller, so focus in
 * one puzzle clears focus in the others, and the first entered character is forwarded to the
 * callback. All stores share one background executor for file work and answer on the UI thread.
 * updateLayout places the container at the page's unzoomed size and passes the scale on, while
 * invalidate detaches everything.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageViewPuzzlesManager(hostView: SpreadView,
                             pageId: String,
                             private val model: CrosswordsPageModel,
                             private val screenDensity: Float,
                             private val storagePath: String,
                             private val userDidStartFillingCrosswordCallback: () -> Unit):
        PuzzleController.PuzzleControllerListener {
    /**
     * Held weakly so the manager does not keep the host alive; methods that need the host return
     * early once it has been collected.
     */
    private val hostView = WeakReference(hostView)
    private var controllers = arrayListOf<PuzzleController>()
    /**
     * A single thread serves all puzzles on the page, so their stores' file tasks run one at a
     * time in the order they were submitted.
     */
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var viewContainer: PuzzlesViewContainer? = null

    init {
        val context = hostView.context

        // Without a context nothing is created: the container stays null and the controller list
        // stays empty, so later calls do nothing.
        if (context != null) {
            this.viewContainer = PuzzlesViewContainer(context, {
                this.updatePuzzlesLayouts()
            }, {
                this.clearFocus()
            })

            this.model.crosswords.forEach { puzzleModel ->
                val fastestStoragePath = File(storagePath, puzzleModel.id + pageId).absolutePath
                val store = PuzzleStore(fastestStoragePath, fileSystemExecutor, UiThreadExecutor)
                val controller = PuzzleController(context, puzzleModel, screenDensity, store)
                controller.setListener(this)

                this.controllers.add(controller)
                this.viewContainer?.addView(controller.view)
            }

            val auxiliaryView = AuxiliaryView(this.viewContainer)
            hostView.addAuxiliaryView(auxiliaryView)
        }
    }

    private fun clearFocus() {
        this.controllers.forEach { controller ->
            controller.clearFocus()
        }
    }

    private fun updatePuzzlesLayouts() {
        this.controllers.forEach { controller ->
            controller.layoutView()
        }
    }

    /**
     * If the host is already gone it returns before clearing anything, and the container and
     * controllers stay in place.
     */
    fun invalidate() {
        val hostView = this.hostView.get() ?: return
        hostView.removeAuxiliaryView(this.viewContainer)
        this.viewContainer = null
        this.controllers.clear()
    }

    /**
     * Clears every other controller, so at most one puzzle on the page keeps focus after a tap.
     */
    override fun onFocusReceived(controller: PuzzleController) {
        for (c in controllers) {
            if (controller !== c) {
                c.clearFocus()
            }
        }
    }

    fun puzzlesDidAppear() {
        this.controllers.forEach { controller ->
            controller.didAppear()
        }
    }

    fun updateLayout(pageSize: Size,
                     pageViewTop: Int,
                     pageViewLeft: Int,
                     pageViewWidth: Int,
                     pageViewHeight: Int,
                     ) {
        val hostView = this.hostView.get() ?: return

        // Lay out the container at the page's unzoomed pixel size
        val sizeInPixels = pageSize.width * screenDensity to pageSize.height * screenDensity
        // Example: a page width of 300 at density 2 is 600 px. A page view 1200 wide gives a scale
        // of 2, so unzoomWidth is 600, which is the pixel width rounded down, and the right edge
        // is 600 plus the left offset.
        val scale = pageViewWidth.toFloat() / sizeInPixels.first
        val unzoomScale = 1 / scale
        val unzoomWidth = (pageViewWidth.toFloat() * unzoomScale).toInt()
        val newWidth = unzoomWidth + pageViewLeft

        // Height gets its own factor, worked out the same way, so the container height is the
        // page's pixel height rounded down plus the top offset.
        val sizeInPixelsHeight = pageSize.height * screenDensity
        val height = pageViewHeight.toFloat()
        val heightScale = height / sizeInPixelsHeight
        val heightUnzoomScale = 1 / heightScale
        val unzoomHeight = (pageViewHeight.toFloat() * heightUnzoomScale).toInt()
        val newHeight = unzoomHeight + pageViewTop

        this.viewContainer?.layout(pageViewLeft, pageViewTop, newWidth, newHeight)
        val auxiliaryView = hostView.getAuxiliaryView(this.viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }

        // Only the width-based scale reaches the auxiliary view; the height factor is used just
        // for the container bounds.
        auxiliaryView.setOriginalScale(scale)
        auxiliaryView.setOriginalPosition(pageViewLeft, pageViewTop)
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }
}
