package fi.selbenix.maggio.reader.rendering;

/**
 * Told when rendering work for an issue begins and ends.
 */
public interface IssueRenderingLifecycleListener {
    boolean isCommonBitmapManagerLoaded();

    /**
     * The rendering context of an issue is named by its ID string in both calls.
     */
    void issueRenderingContextDidBeginForIssue(String issueID);

    void issueRenderingContextDidEndForIssue(String issueID);
}
