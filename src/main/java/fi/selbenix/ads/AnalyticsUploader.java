/*
 * Collects analytics events and uploads them to the proxy URL, and passes user-token requests on
 * to a local event store. Events and token listeners that arrive before start() are buffered in
 * lists. start() builds the store on the background executor, then on the main executor installs
 * it, replays both buffers and starts a handler timer. Each tick reads the stored events and POSTs
 * them as gzipped JSON. The HTTP status then decides whether the sent events are deleted, the
 * store is wiped and a new token fetched, or the events are kept for the next tick.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * The AnalyticsUploader is responsible for uploading events saved locally to the analytics proxy.
 * It implements IAnalyticsLogger for logging new events and also hands out user tokens.
 */
class AnalyticsUploader implements IAnalyticsLogger {
    /**
     * One minute in milliseconds: the delay before the first flush and between later flushes.
     */
    private static final long UPLOAD_TIMER_INTERVAL = 60 * 1000;

    /**
     * Null while no timer is scheduled; startHandler() uses a non-null value as its guard, and
     * pause() resets it so that resume() can schedule again.
     */
    private Handler mUploadHandler;
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;
    private final String mAnalyticsProxyURL;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    private final String mApplicationIdentifier;

    /**
     * Null until start()'s main-executor callback assigns it; every public method checks it to
     * choose between buffering and forwarding to the store.
     */
    private AnalyticsEventStore mEventStore;
    /**
     * Created lazily by addAnalyticsEvent() while the store is missing, and set back to null once
     * replayed.
     */
    private List<Event> mPendingEvents;
    private List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;

    public AnalyticsUploader(String applicationPublicKey,
                             IAnalyticsUserTokenDownloader userTokenDownloader,
                             Executor mainExecutor,
                             Executor backgroundExecutor,
                             String analyticsUrl,
                             IUrlDownloadQueue urlDownloadQueue) {
        mApplicationIdentifier = applicationPublicKey;
        mUserTokenDownloader = userTokenDownloader;
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = analyticsUrl;
        mUrlDownloadQueue = urlDownloadQueue;
    }

    /**
     * Runs only after mEventStore is set, so each addAnalyticsEvent() call here goes to the store
     * instead of back into this list; nulling the list afterwards lets later events take the
     * direct path.
     */
    private void addPendingEvents() {
        if (mPendingEvents != null) {
            if (mPendingEvents.size() > 0) {
                for (Event event : mPendingEvents) {
                    addAnalyticsEvent(event);
                }
            }

            mPendingEvents = null;
        }
    }

    /**
     * The store answers through a callback; a highest event number of -1 or a null events object
     * means nothing is stored. The highest key is carried through the upload to onEventsSent(), so
     * the delete after the reply is bounded by the key that was read.
     */
    private void flushEventQueue() {
        if (mEventStore != null) {
            mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
                @Override
                public void onResult(AnalyticsEventStore.EventsResult eventsResult) {
                    long highestEventKey = eventsResult.highestEventNumber;

                    if (highestEventKey != -1 && eventsResult.events != null) {
                        sendEvents(eventsResult.events, highestEventKey);
                    }
                    else {
                        Log.verbose("No events to send.");
                    }
                }
            });
        }
        else {
            // Callers must wait until start() has installed the store. invalidate() checks for the
            // store first and skips the flush while it is missing.
            throw new IllegalStateException("Event store does not exist");
        }
    }

    /**
     * Status classes come from integer division, e.g. 204 / 100 = 2 deletes the sent events. 401
     * wipes the store and refetches the token. 404 / 100 = 4 deletes the events, because a retry
     * would fail again. 503 or 0 fall to the last branch and leave the events stored.
     */
    private void onEventsSent(int httpStatusCode, long highestEventID,
                              Exception exception) {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }

        int statusCodeHundreds = httpStatusCode / 100;

        if (statusCodeHundreds == 2) {
            // 2xx
            Log.debug("Events sent successfully.");
            mEventStore.deleteEvents(highestEventID);
        }
        else if (httpStatusCode == 401) {
            // Unauthorized
            Log.warn("Unauthorized. Deleting all events and token.");

            if (exception != null) {
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + httpStatusCode);
            }

            AnalyticsEventStore.CompletionListener clearedLocalDatastoreCallback = new AnalyticsEventStore.CompletionListener() {
                @Override
                public void onComplete() {
                    // Reacquire a new token
                    mUserTokenDownloader.fetchUserToken();
                }
            };
            // The token fetch is started from the completion callback, so it begins only after the
            // local store has been cleared.
            mEventStore.clearEventStore(clearedLocalDatastoreCallback);
        }
        else if (statusCodeHundreds == 4) {
            // Other client errors
            Log.warn("Error sending data, status code: " + httpStatusCode);

            if (exception != null) {
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            } else {
                RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + httpStatusCode);
            }

            // A 4xx error is likely to persist if this request is retried,
            // so delete the data
            mEventStore.deleteEvents(highestEventID);
        }
        else {
            Log.warn("Server error sending data, status code: " + httpStatusCode);
            // The events stay stored and are sent again on the next timer interval

            // Report any unexpected status errors that came with an exception
            if (exception != null && httpStatusCode > 0) {
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            }
        }
    }

    /**
     * The events body is serialized as UTF-8 and gzipped. If the URL does not parse or gzipping
     * returns null, the error is reported and nothing is queued, so the events stay in the store
     * for the next tick.
     */
    private void sendEvents(JSONObject events, long highestEventID) {
        URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);

        if (url == null) {
            Log.error("Invalid URL.");
            RichieErrorReporting.INSTANCE.sendErrorReport("No analytics proxy URL");
            return;
        }

        URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        byte[] gzippedBytes = Helpers.getGzippedBytes(
                events.toString().getBytes(Charset.forName("UTF-8")));

        if (gzippedBytes != null) {
            urlDownload.setBytesToUpload(gzippedBytes);
            urlDownload.setRequestHeader("Content-Encoding", "gzip");

            // Read timeout of 30 seconds for the upload response.
            urlDownload.setReadTimeout(30 * 1000);
            urlDownload.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean cancelled,
                                         Exception exception) {
                    // highestEventID is captured from sendEvents' parameter, so each reply deletes
                    // only up to the key read for that request.
                    onEventsSent(download.getHttpStatusCode(), highestEventID, exception);
                }
            });

            mUrlDownloadQueue.queueDownload(urlDownload);
        }
        else {
            Log.error("Error gzipping events.");
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not gzip events");
        }
    }

    /**
     * The guard makes repeated resume() calls schedule only one timer chain. The handler is bound
     * to the looper of the calling thread, and the runnable re-posts itself after each flush until
     * pause() removes its callbacks.
     */
    private void startHandler() {
        if (mUploadHandler != null) {
            return;
        }

        mUploadHandler = AndroidVersionUtils.currentLooperHandler();
        mUploadHandler.postDelayed((new Runnable() {
            @Override
            public void run() {
                // flushEventQueue() throws when no store exists, so the store must be installed
                // before the first tick, one interval after scheduling.
                flushEventQueue();
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }), UPLOAD_TIMER_INTERVAL);
    }

    /**
     * Replays buffered listeners in arrival order through getUserToken(), which now forwards them
     * to the store because mEventStore is already set.
     */
    private void updatePendingTokenListeners() {
        if (mPendingTokenListeners != null) {
            if (mPendingTokenListeners.size() > 0) {
                for (IAnalyticsUserTokenDownloader.TokenListener listener : mPendingTokenListeners) {
                    getUserToken(listener);
                }
            }

            mPendingTokenListeners = null;
        }
    }

    // IAnalyticsLogger
    @Override
    public void addAnalyticsEvent(Event event) {
        // Buffers in memory until the store exists, otherwise hands the event to the store's
        // background add.
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<Event>();
            }

            mPendingEvents.add(event);
        }
        else {
            mEventStore.addEventInBackground(event);
        }
    }

    /**
     * Same buffering rule as addAnalyticsEvent(): listeners wait in mPendingTokenListeners until
     * start() drains them.
     */
    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        if (mEventStore != null) {
            mEventStore.getUserToken(listener);
        }
        else {
            if (mPendingTokenListeners == null) {
                mPendingTokenListeners = new ArrayList<>();
            }

            mPendingTokenListeners.add(listener);
        }
    }

    /**
     * Flushes once when a store exists, then pause() cancels the timer; pause() also flushes again
     * when the store exists.
     */
    public void invalidate() {
        if (mEventStore != null) {
            flushEventQueue();
        }
        pause();
    }

    /**
     * removeCallbacksAndMessages(null) clears everything posted to the handler, which stops the
     * self-reposting timer.
     */
    public void pause() {
        if (mUploadHandler != null) {
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }

        if (mEventStore != null) {
            flushEventQueue(); // send the stored events before pausing
        }
    }

    public void resume() {
        startHandler();
    }

    /**
     * The store is constructed off the main thread, while member fields are assigned and buffers
     * drained only on the main executor.
     */
    public void start(final Context context) {
        // The event store is created on the background executor
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AnalyticsEventStore eventStore = new AnalyticsEventStore(context,
                        mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mUserTokenDownloader);

                // Switch back to main thread to update member variables
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned before draining, so that the replayed calls forward to the
                        // store instead of re-buffering.
                        mEventStore = eventStore;

                        updatePendingTokenListeners();
                        addPendingEvents();

                        startHandler();
                    }
                });
            }
        });
    }
}
