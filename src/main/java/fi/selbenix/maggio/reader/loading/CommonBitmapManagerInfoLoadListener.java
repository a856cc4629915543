package fi.selbenix.maggio.reader.loading;

import fi.selbenix.maggio.reader.model.Issue;

/**
 * Told when an issue's common bitmap store information is known.
 */
public interface CommonBitmapManagerInfoLoadListener {
    /**
     * IssueProcessor calls this on the main thread, before it checks any page's files.
     */
    void loadedCommonBitmapManagerInfoForIssue(Issue issue);
}
