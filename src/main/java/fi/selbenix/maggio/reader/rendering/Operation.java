/*
 * Defines an abstract unit of work for one page of an issue in one orientation, run on a worker
 * thread. run() calls the subclass's doOperation() and turns any thrown Throwable into an error
 * result. It then reports to the listener with either operationDidFinish or
 * operationDidFailWithError. Cancellation is a flag checked before and after the work, so a
 * cancelled operation never reports. A listener must be set before run() for any operation that is
 * not cancelled.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

public abstract class Operation implements Runnable {
    /**
     * Volatile so a cancel() from another thread is seen by the thread running run().
     */
    private volatile boolean mIsCancelled;
    private Listener mListener;
    private Object mUserInfo;
    /**
     * Fixed by the constructor; each subclass decides whether the operation is required.
     */
    private boolean mIsRequired;

    public Operation(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public interface Listener {
        void operationDidFinish(Operation operation, Object result);
        void operationDidFailWithError(Operation operation, Exception error);
    }

    public static class OperationResults {
        public Object result;
        public Exception error;

        public OperationResults(Object result) {
            this.result = result;
        }

        public OperationResults(Exception error) {
            this.error = error;
        }
    }

    public abstract Issue getIssue();

    public abstract String getIssueID();

    public abstract int getPageIndex();

    public abstract Orientation getOrientation();

    public abstract int getIntraPagePriority();

    public abstract Page getPage();

    public abstract OperationResults doOperation();

    public void cancel() {
        mIsCancelled = true;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    @Override
    public void run() {
        // A cancel before the start skips the work entirely.
        if (!isCancelled()) {
            OperationResults results;
            try {
                results = doOperation();
            } catch (Throwable e) {
                Exception exception = new Exception(e);
                results = new OperationResults(exception);
            }

            // Checked again because cancel() may arrive while doOperation() runs; the result is
            // then dropped without a callback.
            if (!isCancelled()) {
                // A null error counts as success even when result is null.
                if (results.error == null) {
                    mListener.operationDidFinish(this, results.result);
                } else {
                    Log.error("Operation '" + this + "' failed.", results.error);
                    mListener.operationDidFailWithError(this, results.error);
                }
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    @Override
    public String toString() {
        String orientationString;
        // Any orientation other than the two known ones prints as <invalid>.
        if (getOrientation() == Orientation.PORTRAIT) {
            orientationString = "Portrait";
        } else if (getOrientation() == Orientation.LANDSCAPE) {
            orientationString = "Landscape";
        } else {
            orientationString = "<invalid>";
        }

        return super.toString() + "{ issueID=" + getIssueID() + ", " +
                "pageIndex=" + getPageIndex() + ", " +
                "orientation=" + orientationString + ", " +
                "isCancelled=" + mIsCancelled + " }";
    }
}
