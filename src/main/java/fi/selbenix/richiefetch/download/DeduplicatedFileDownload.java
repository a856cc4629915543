/*
 * Stands in as a file download whose real start and cancel behaviour comes from outside through
 * two one-shot callbacks. start records the listener, runs the start callback once and then drops
 * it. cancel marks the object cancelled, runs the cancel callback once and passes itself to it.
 * Once cancelled, start does nothing, so a download cancelled before starting never invokes its
 * start callback.
 */
package fi.selbenix.richiefetch.download;

public class DeduplicatedFileDownload implements IFileDownload {
    private CancelFunction mCancelFunction;
    private final String mDestinationPath;
    private boolean mIsCancelled;
    FileDownloadListener mListener;
    private StartFunction mStartFunction;

    public DeduplicatedFileDownload(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        if (mCancelFunction != null) {
            mCancelFunction.invoke(this);
            // Cleared after use so that repeated cancel calls invoke the callback at most once.
            mCancelFunction = null;
        }
    }

    public String destinationPath() {
        return mDestinationPath;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void setCancelFunction(CancelFunction cancelFunction) {
        mCancelFunction = cancelFunction;
    }

    public void setStartFunction(StartFunction startFunction) {
        mStartFunction = startFunction;
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mIsCancelled) {
            return;
        }
        mListener = listener;
        if (mStartFunction != null) {
            mStartFunction.invoke(listener);
            mStartFunction = null;
        }
    }

    @FunctionalInterface
    public interface CancelFunction {
        void invoke(DeduplicatedFileDownload download);
    }
    @FunctionalInterface
    public interface StartFunction {
        void invoke(FileDownloadListener listener);
    }
}
