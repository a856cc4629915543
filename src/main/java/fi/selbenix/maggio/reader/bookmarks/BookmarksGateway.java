package fi.selbenix.maggio.reader.bookmarks;

/**
 * Stores the reader's page bookmarks on behalf of the app. Pages are identified by their one-based
 * content page number and the issue GUID.
 */
public interface BookmarksGateway {
    interface Callback {
        /**
         * @param success whether the bookmark was added, or removed
         */
        void onResult(boolean success);
    }

    boolean isPageBookmarked(int pageIndex, String issueGUID);

    /**
     * The result comes through the callback rather than a return value, so an implementation may
     * finish later.
     */
    void addBookmark(int pageIndex, String description, String issueGUID, Callback callback);

    void removeBookmark(int pageIndex, String issueGUID, Callback callback);
}
