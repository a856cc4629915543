/*
 * Schedules rendering operations per issue and runs them one at a time on a background thread. The
 * internal handler thread owns the per-issue queues, the downloading and processed lists, the
 * current issue, the visible pages and the orientation. Public methods post their work to that
 * thread; setViewMode is the exception and writes its field directly. Each queue is re-sorted when
 * an operation is added or when the reading context changes. The head of the chosen issue's queue
 * is handed to the operations thread, and when it finishes, control posts back to the internal
 * thread to start the next one. Issue order is the reading issue first, then downloading issues
 * that have not had their mandatory pages processed, then the other downloading issues. Additions
 * to and removals from that order are reported on the main thread to weakly held listeners.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RuleEngine {

    /**
     * TOC_GRID switches page ranking to a page's position in the visible array. PAGES turns on the
     * rule that lets a visible page and its neighbour tie on distance. Any other value ranks pages
     * by their distance to the nearest visible page.
     */
    public enum ViewMode {
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    /**
     * Only touched on the main thread, where adding and removing listeners and notifying them all
     * assert it. References whose listener has been collected are skipped during notification but
     * stay in the list.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();

    /**
     * The head of each list is the next operation to start for that issue. An entry is dropped
     * when its last operation is taken by tryStartingNextOperation or when removeIssue discards
     * the issue.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();
    /**
     * Decides which issue's queue is served when no issue is being read. reprioritizeIssues
     * replaces this set as a whole, and it is compared with the old set to find added and removed
     * issues.
     */
    private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();

    private String mCurrentlyReadingIssueID;

    /**
     * Kept in the order of the most recent downloadBegan, because a repeated begin moves the issue
     * to the end.
     */
    private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();

    private final Handler mInternalQueue;
    private final Handler mOperationsBackgroundQueue;
    private final Handler mMainThreadHandler;

    /**
     * Holds operations that have been posted to the operations thread but whose completion has not
     * yet been handled on the internal thread.
     */
    private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();
    /**
     * Set to 1, so startNextOperation starts nothing while any operation is still executing.
     */
    private final int mMaxConcurrentOperations;

    /**
     * Null until the first setCurrentOrientation. Operations whose orientation equals this value
     * sort first when orientations differ.
     */
    private Orientation mCurrentOrientation;

    private ViewMode mViewMode;
    /**
     * Null until setVisiblePages runs. While it is null or empty, the reading issue's queue is not
     * re-sorted.
     */
    private int[] mVisiblePages;

    /**
     * Each HandlerThread name is built from this object's toString, so names differ between
     * instances.
     */
    public RuleEngine() {
        HandlerThread internalQueueThread = new HandlerThread(toString() + ".internal");
        internalQueueThread.start();
        mInternalQueue = new Handler(internalQueueThread.getLooper());

        HandlerThread operationsBackgroundQueueThread = new HandlerThread(toString() + ".operations");
        operationsBackgroundQueueThread.start();
        mOperationsBackgroundQueue = new Handler(operationsBackgroundQueueThread.getLooper());

        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        mMaxConcurrentOperations = 1;

        mViewMode = ViewMode.UNKNOWN;

        // Thread priority is set by posting to each thread, because Process.setThreadPriority
        // applies to the thread that calls it.
        mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * The issue's queue is created on first use and the operation is appended. The queue is
     * re-sorted by the reading-issue rules or by the plain page-order rules, and then a start is
     * attempted. An issue that is neither being read nor in mIssueIDPriorityList keeps its queue,
     * but startNextOperation never serves it.
     */
    private void addOperationInternal(Operation operation) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        String potentialIssueID = operation.getIssueID();
        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(potentialIssueID);
        if (operationPriorityQueue == null) {
            operationPriorityQueue = new ArrayList<Operation>();
            mOperationPriorityQueues.put(potentialIssueID, operationPriorityQueue);
        }
        operationPriorityQueue.add(operation);

        if (potentialIssueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        }
        else {
            reprioritizeOperationsForProcessingOrPreparingIssue(potentialIssueID);
        }

        startNextOperation();
    }

    /**
     * Removals are reported before additions, so a listener sees an issue's context end before any
     * new one begins.
     */
    private void notifyLifecycleListeners(LinkedHashSet<String> addedIssueIDs, LinkedHashSet<String> removedIssueIDs) {
        for (String removedIssueID : removedIssueIDs) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(removedIssueID);
        }
        for (String addedIssueID : addedIssueIDs) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(addedIssueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(String issueID) {
        Assertions.assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = listenerRef.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(String issueID) {
        Assertions.assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            IssueRenderingLifecycleListener listener = listenerRef.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Its only constructor a subclass can reach takes a ConstructorAccessMarker, which may be
     * null. The class is abstract, so instances are anonymous subclasses that supply function.
     */
    public abstract static class Function<T> {
        public Function(ConstructorAccessMarker constructorAccessMarker) {
            this();
        }

        private Function() {}

        public abstract T function(T input);
    }

    /**
     * The sign follows x - y, so compare(2, 5) returns -3 and sorts 2 first. Here it is applied to
     * normalised page distances and intra-page priorities.
     */
    static private int compare(int x, int y) {
        return x - y;
    }

    /**
     * Duplicates collapse because LinkedHashSet keeps an ID at its first insertion position. For
     * example, with reading issue R, downloading [A, B, C] and B processed, the order becomes [R,
     * A, C, B].
     */
    private void reprioritizeIssues() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        LinkedHashSet<String> newIssueIDPriorityList = new LinkedHashSet<String>();

        String currentlyReadingIssueID = mCurrentlyReadingIssueID;
        if (currentlyReadingIssueID != null) {
            newIssueIDPriorityList.add(currentlyReadingIssueID);
        }

        for (String downloadingIssueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(downloadingIssueID)) {
                newIssueIDPriorityList.add(downloadingIssueID);
            }
        }

        // This appends the downloading issues not added by the previous loop, which are those with
        // mandatory pages processed. IDs already in the set keep their earlier position.
        newIssueIDPriorityList.addAll(mDownloadingIssues);

        LinkedHashSet<String> addedIssueIDs = new LinkedHashSet<String>(newIssueIDPriorityList);
        addedIssueIDs.removeAll(mIssueIDPriorityList);
        LinkedHashSet<String> removedIssueIDs = new LinkedHashSet<String>(mIssueIDPriorityList);
        removedIssueIDs.removeAll(newIssueIDPriorityList);

        if (addedIssueIDs.size() > 0 || removedIssueIDs.size() > 0) {
            // The diffs are posted to the main thread because the notify methods assert it. The
            // two sets are fresh locals that are not changed after posting.
            mMainThreadHandler.post(() -> notifyLifecycleListeners(addedIssueIDs, removedIssueIDs));
        }

        mIssueIDPriorityList = newIssueIDPriorityList;
    }

    /**
     * Only the reading issue's queue is sorted, and only when both the queue and the visible pages
     * are non-empty; otherwise the existing order is kept.
     */
    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final String issueID = mCurrentlyReadingIssueID;

        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue == null || operationPriorityQueue.size() == 0) {
            return;
        }

        final int[] visiblePages = mVisiblePages;
        if (visiblePages == null || visiblePages.length == 0) {
            return;
        }

        final Function<Integer> normalisePageIndex;

        if (mViewMode == ViewMode.TOC_GRID) {
            // A visible page maps to its position in the visible array, and any other page maps to
            // the visible count plus its own index, so it ranks after every visible page. For
            // example, with visible [4, 7, 2], page 7 gives 1 and page 3 gives 3 + 3 = 6.
            normalisePageIndex = new Function<Integer>(null) {
                @Override
                public Integer function(Integer input) {
                    int foundIndex = -1;
                    for (int index = 0; index < visiblePagesOf(RuleEngine.this).length; ++index) {
                        if (input == visiblePagesOf(RuleEngine.this)[index]) {
                            foundIndex = index;
                            break;
                        }
                    }

                    if (foundIndex != -1) {
                        return foundIndex;
                    }

                    return visiblePagesOf(RuleEngine.this).length + input;
                }
            };
        } else {
            // A page maps to its distance from the nearest visible page, with visible pages giving
            // 0. For example, with visible [10, 11], page 13 and page 8 both give 2.
            normalisePageIndex = new Function<Integer>(null) {
                @Override
                public Integer function(Integer input) {
                    int minimumDistanceFromVisible = Integer.MAX_VALUE;
                    for (int index = 0; index < visiblePagesOf(RuleEngine.this).length; ++index) {
                        if (input == visiblePagesOf(RuleEngine.this)[index]) {
                            return 0;
                        }
                        else {
                            int distanceFromThisVisible = Math.abs(visiblePagesOf(RuleEngine.this)[index] - input);
                            if (distanceFromThisVisible < minimumDistanceFromVisible) {
                                minimumDistanceFromVisible = distanceFromThisVisible;
                            }
                        }
                    }

                    return minimumDistanceFromVisible;
                }
            };
        }

        // Spread treatment applies when the issue uses spreads and any queued operation's page has
        // an ad ID; in that case orientation no longer ranks ahead of page distance.
        boolean hasAdPage = false;
        for (Operation operation : operationPriorityQueue) {
            if (operation.getPage().getAdID() != null) {
                hasAdPage = true;
                break;
            }
        }
        // get(0) is safe because the queue was checked to be non-empty above. The spread-layout
        // test uses the first operation's issue for the whole queue.
        final boolean isSpreadTreatment = operationPriorityQueue.get(0).getIssue().usesSpreadLayout() && hasAdPage;

        // There are three cases. Without spread treatment, different orientations put the one
        // matching mCurrentOrientation first, so op1 gets -1 if it matches and +1 otherwise.
        // Otherwise, unless the page indices are equal under spread treatment, normalised page
        // distance decides. Equal pages under spread treatment fall to the final branch.
        Collections.sort(operationPriorityQueue, (Operation operation1, Operation operation2) -> {
            int operation1PageIndex = operation1.getPageIndex();
            int operation2PageIndex = operation2.getPageIndex();
            int comparison = 0;

            if (operation1.getOrientation() != operation2.getOrientation() && !isSpreadTreatment) {
                if (operation1.getOrientation() == mCurrentOrientation) {
                    comparison = -1;
                } else {
                    comparison = +1;
                }
            } else if (!isSpreadTreatment || operation1PageIndex != operation2PageIndex) {
                int normalisedOperation1PageIndex = normalisePageIndex.function(operation1PageIndex);
                int normalisedOperation2PageIndex = normalisePageIndex.function(operation2PageIndex);

                comparison = compare(normalisedOperation1PageIndex, normalisedOperation2PageIndex);

                // In PAGES mode, a visible page (distance 0) and a page at distance 1 are treated
                // as tied. For example, with visible [5], pages 5 and 6 are ordered by intra-page
                // priority rather than by distance.
                boolean oneOfBothVisible = mViewMode == ViewMode.PAGES
                    && operation1PageIndex != operation2PageIndex
                    && Math.abs(normalisedOperation1PageIndex - normalisedOperation2PageIndex) == 1
                    && (normalisedOperation1PageIndex == 0
                        || normalisedOperation2PageIndex == 0);

                if (comparison == 0 || (mViewMode == ViewMode.PAGES && oneOfBothVisible))
                {
                    // Under spread treatment, landscape goes first before intra-page priority.
                    if (isSpreadTreatment && operation1.getOrientation() != operation2.getOrientation()) {
                        comparison = operation1.getOrientation() == Orientation.LANDSCAPE ? -1 : 1;
                    } else {
                        int left = operation1.getIntraPagePriority();
                        int right = operation2.getIntraPagePriority();
                        comparison = compare(left, right);
                    }
                }
            } else {
                // Equal page indices under spread treatment put landscape first, and within one
                // orientation the lower intra-page priority goes first.
                if (operation1.getOrientation() == operation2.getOrientation()) {
                    comparison = compare(operation1.getIntraPagePriority(), operation2.getIntraPagePriority());
                } else if (operation1.getOrientation() == Orientation.LANDSCAPE) {
                    comparison = -1;
                } else {
                    comparison = 1;
                }
            }

            return comparison;
        });
    }

    /**
     * A page ranks by the absolute value of its index, so pages 3, 0 and 1 sort as 0, 1, 3.
     * Collections.sort is stable, so equal ranks keep their insertion order.
     */
    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue == null || operationPriorityQueue.size() == 0) {
            return;
        }

        final Function<Integer> normalisePageIndex = new Function<Integer>(null) {
            @Override
            public Integer function(Integer input) {

                if (input == 0) {
                    return 0;
                }
                return Math.abs(0 - input);
            }
        };

        Collections.sort(operationPriorityQueue, (Operation operation1, Operation operation2) -> {
            int normalisedOperation1PageIndex = normalisePageIndex.function(operation1.getPageIndex());
            int normalisedOperation2PageIndex = normalisePageIndex.function(operation2.getPageIndex());

            return compare(normalisedOperation1PageIndex, normalisedOperation2PageIndex);
        });
    }

    /**
     * While an issue is being read, only that issue's queue is served, even when it is empty.
     * Otherwise the first issue in mIssueIDPriorityList whose queue yields a start wins.
     */
    private void startNextOperation() {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        String currentlyReadingIssueID = mCurrentlyReadingIssueID;
        if (currentlyReadingIssueID != null) {
            startNextOperationForIssue(currentlyReadingIssueID);
            return;
        }

        for (String issueID : mIssueIDPriorityList) {
            if (startNextOperationForIssue(issueID)) {
                break;
            }
        }
    }

    /**
     * Returns true whenever the queue was non-empty on entry, even if every queued operation
     * turned out to be cancelled. That result stops startNextOperation from trying later issues.
     */
    private boolean startNextOperationForIssue(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue != null && operationPriorityQueue.size() != 0) {
            // tryStartingNextOperation returns false only after popping a cancelled operation.
            // Once the queue runs empty it returns true, so this loop ends.
            while (!tryStartingNextOperation(issueID)) {
                // skips cancelled operations until one is started or the queue is empty
            }
            return true;
        }
        return false;
    }

    /**
     * An exception from run is logged, so the completion step still runs. That step is posted back
     * to the internal thread because mExecutingOperations and the queues are only changed there.
     */
    private void startOperation(Operation operation) {
        mOperationsBackgroundQueue.post(() -> {
            try {
                if (!operation.isCancelled()) {
                    operation.run();
                }
            }
            catch (Exception exception) {
                Log.error("Operation failed", exception);
            }

            mInternalQueue.post(() -> {
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }

    /**
     * The head is always popped. A cancelled head is dropped and false is returned so the caller
     * tries again. A live head is recorded as executing before it is posted, which keeps the
     * concurrency limit in force. An emptied queue's map entry is removed only when a live
     * operation was taken.
     */
    private boolean tryStartingNextOperation(String issueID) {
        Assertions.assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue != null && operationPriorityQueue.size() != 0) {
            Operation operation = operationPriorityQueue.get(0);
            operationPriorityQueue.remove(0);

            if (operation.isCancelled()) {
                return false;
            }

            mExecutingOperations.add(operation);

            if (operationPriorityQueue.size() == 0) {
                mOperationPriorityQueues.remove(issueID);
            }

            startOperation(operation);
        }
        return true;
    }

    /**
     * Only still-queued operations are cancelled. One already in mExecutingOperations is not in
     * the queue, so it is not reached here. This is only called from code running on the internal
     * thread.
     */
    private void removeIssue(String issueID) {
        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue != null) {
            for (Operation operation : operationPriorityQueue) {
                operation.cancel();
            }
        }
        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.remove(issueID);
    }

    /**
     * Callable from any thread, since the queue is only changed on the internal thread.
     */
    public void addOperation(Operation operation) {
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    /**
     * Held through a WeakReference, so this list does not keep the listener reachable. Must be
     * called on the main thread.
     */
    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        mRenderingLifecycleListeners.add(new WeakReference<>(listener));
    }

    /**
     * Removing and then adding keeps a single entry and moves a repeated issue to the end of the
     * downloading order.
     */
    public void downloadBegan(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);

            reprioritizeIssues();
        });
    }

    /**
     * The issue's queue is discarded unless it is being read. startNextOperation runs afterwards
     * because the change in priority can let another issue's queue be served.
     */
    public void downloadDidEnd(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mDownloadingIssues.remove(issueID);

            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }

            reprioritizeIssues();

            startNextOperation();
        });
    }

    /**
     * Marking the issue moves it behind the downloading issues that are still unprocessed in the
     * next issue order.
     */
    public void mandatoryPagesProcessed(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            mIssuesWithMandatoryPagesProcessed.add(issueID);

            reprioritizeIssues();
        });
    }

    /**
     * Notifies listeners directly without adding the issue to mIssueIDPriorityList, so a later
     * reprioritizeIssues that adds this issue reports its beginning again.
     */
    public void processingBegan(String issueID) {
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    /**
     * Matches by identity with the referent. The reference is cleared and removed; an unknown
     * listener changes nothing.
     */
    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        WeakReference<IssueRenderingLifecycleListener> ref = null;

        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            if (listener == listenerRef.get()) {
                ref = listenerRef;
                break;
            }
        }

        if (ref != null) {
            ref.clear();
            mRenderingLifecycleListeners.remove(ref);
        }
    }

    /**
     * Only the reading issue's queue is re-sorted. Other queues do not rank by orientation.
     */
    public void setCurrentOrientation(Orientation orientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + orientation + "'.");

            if (mCurrentOrientation == orientation) {
                return;
            }
            mCurrentOrientation = orientation;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    /**
     * A non-null issue is marked as processed and given an empty queue if it has none. A null
     * argument drops the previous issue's queue unless that issue is still downloading. Switching
     * straight from one issue to another drops nothing. The issue order is rebuilt before the
     * queue is sorted and a start is attempted.
     */
    public void setCurrentlyReadingIssue(String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            if (issueID != null) {
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
                if (operationPriorityQueue == null) {
                    operationPriorityQueue = new ArrayList<Operation>();
                    mOperationPriorityQueues.put(issueID, operationPriorityQueue);
                }
            } else {
                if (mCurrentlyReadingIssueID != null) {
                    if (!mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                        removeIssue(mCurrentlyReadingIssueID);
                    }
                }
            }

            mCurrentlyReadingIssueID = issueID;

            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    /**
     * Written on the caller's thread without posting and without re-sorting, so it takes effect at
     * the next sort.
     */
    public void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;
    }

    /**
     * The copy is taken on the caller's thread, so later changes to the caller's array do not
     * reach the queue. A reading issue must already be set when the posted task runs.
     */
    public void setVisiblePages(int[] pageIndexes) {
        final int[] pageIndexesCopy = pageIndexes.clone();

        mInternalQueue.post(() -> {
            Assertions.assertTrue(mCurrentlyReadingIssueID != null);
            {
                StringBuilder log = new StringBuilder("[ ");
                for (int index = 0; index < pageIndexesCopy.length; ++index) {
                    if (index > 0) {
                        log.append(", ");
                    }
                    //noinspection StringConcatenationMissingWhitespace
                    log.append("" + pageIndexesCopy[index]);
                }
                Log.info("setVisiblePages '" + log.append(" ]") + "'.");
            }

            mVisiblePages = pageIndexesCopy;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    /**
     * Gives the Function subclasses the array held in mVisiblePages at the moment they are called,
     * not a copy.
     */
    public static int[] visiblePagesOf(RuleEngine receiver) {
        return receiver.mVisiblePages;
    }
}
