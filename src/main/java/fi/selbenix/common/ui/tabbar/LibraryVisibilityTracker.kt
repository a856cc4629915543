package fi.selbenix.common.ui.tabbar

/**
 * Whether the library UI (the tab bar and its tabs) is the visible part of the app. Visible until
 * the app says otherwise.
 */
object LibraryVisibilityTracker {
    private var libraryVisible = true

    fun isLibraryVisible(): Boolean = libraryVisible

    /**
     * The last call wins; hides and shows are not counted or nested.
     */
    fun setLibraryVisible(visible: Boolean) {
        libraryVisible = visible
    }
}
