/*
 * Stores analytics events in SQLite, attaches a user token to them, and builds upload batches as
 * JSON. Database and token work runs on the background executor, while getEvents, deleteEvents,
 * clearEventStore and getUserToken start on the main thread and answer through the main executor.
 * The token is loaded from the database at construction or, when absent, fetched through the
 * downloader, which reports back via onReceivedToken; saving it stamps every event stored without
 * one. A cycle is getEvents, returning up to 500 oldest events and their highest event number,
 * then deleteEvents with that number to remove them.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * -1 is also what SQLiteDatabase.insert returns on failure, which addEvent compares against,
     * and the highest event number reported for an empty or failed batch.
     */
    static final int NO_EVENTS = -1;

    // These two will be uploaded along with Richie SDK analytics version and platform
    private final String mClientVersionName;

    private final String mClientVersionNumber;

    private final String mClientIdentifier;

    private final Executor mMainExecutor;

    private final Executor mBackgroundExecutor;

    private final String mRichieAppIdentifier;

    /**
     * Listeners waiting for a token; touched only inside tasks run on mMainExecutor and emptied
     * after each notification, so each listener gets one answer.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;

    /**
     * Not final: clearEventStore replaces it with the handle from recreateDatabase on the
     * background executor.
     */
    private SQLiteDatabase mDatabase;

    // Will be accessed in background thread
    private String mUserToken;

    public AnalyticsEventStore(Context context,
                               Executor mainExecutor,
                               Executor backgroundExecutor,
                               String richieAppIdentifier,
                               IAnalyticsUserTokenDownloader analyticsUserTokenDownloader) {
        // Must run off the main thread because it opens, possibly creates or upgrades, the
        // database and reads the stored token.
        Assertions.assertNotMainThread();

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context,
                AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;

        mUserTokenDownloader = analyticsUserTokenDownloader;
        // Registered before any fetch starts, so the result of fetchUserToken below reaches
        // onReceivedToken.
        mUserTokenDownloader.setTokenListener(this);

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            // versionCode is turned into a string so both version fields are uploaded as strings.
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception exception) {
            Log.error("Could not get package information!");
            // Missing package info is fatal: the exception is rethrown and no store is created.
            throw new IllegalStateException(exception);
        }

        mUserToken = getUserTokenFromDatabase();
        if (mUserToken == null) {
            // The download is started on the main executor; the token arrives later through
            // onReceivedToken.
            fetchUserToken();
        }
    }

    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    private void setUserToken(String userToken) {
        Assertions.assertNotMainThread();
        mUserToken = userToken;
    }

    @Override
    public void addEvent(Event event) {
        Assertions.assertNotMainThread();
        Log.debug("Event: " + event);

        ContentValues values = new ContentValues();
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
        // May be null when no token has arrived yet; saveUserToken later fills such rows.
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());
        long id = mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, values);
        // insert returns -1 on failure, equal to NO_EVENTS; the event is then only reported, not
        // stored or retried.
        if (id == NO_EVENTS) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Could not add event",
                    "Extra info",
                    eventMap);
        }
    }

    /**
     * Stores the event on the background executor; addEvent itself must run off the main thread.
     */
    public void addEventInBackground(Event event) {
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    @Override
    public void execute(AsyncDatabaseRunnable runnable) {
        // The task reads mDatabase when it runs rather than when it is queued, so it uses a handle
        // swapped in by an earlier clearEventStore.
        mBackgroundExecutor.execute(() -> {
            runnable.run(mDatabase);
        });
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    private void fetchUserToken() {
        // Posted to the main executor because the constructor runs off the main thread.
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    public interface EventsResultListener {
        void onResult(EventsResult eventsResult);
    }

    /**
     * events is null when no token exists or wrapping the array failed, with highestEventNumber
     * NO_EVENTS; an empty batch also has NO_EVENTS.
     */
    public static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        public EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    public void getEvents(EventsResultListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            final String userToken = getUserToken();
            // Without a token nothing is read; the listener still gets a result, with null events.
            if (userToken == null) {
                postEventsResult(new EventsResult(null, NO_EVENTS), listener);
                RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                return;
            }

            JSONArray eventsArray;
            try {
                // Any failure while reading or converting rows becomes an empty batch, so the
                // listener is still answered.
                eventsArray = createEvents();
            } catch (Exception ex) {
                eventsArray = new JSONArray();
            }

            long highestEventNumber = NO_EVENTS;
            JSONObject events = null;
            JSONObject eventsObject = new JSONObject();
            try {
                long lastEventNumber = NO_EVENTS;
                if (eventsArray.length() > 0) {
                    // Rows come in ascending _ID order, so the last element has the batch's
                    // highest number; rows 7, 8 and 12 give 12.
                    JSONObject lastEvent = eventsArray.getJSONObject(eventsArray.length() - 1);
                    lastEventNumber = lastEvent.getLong(EVENT_NUMBER_KEY);
                }

                eventsObject.put("events", eventsArray);
                events = eventsObject;
                highestEventNumber = lastEventNumber;
            } catch (JSONException jsonException) {
                Log.error(jsonException);
                RichieErrorReporting.INSTANCE.sendErrorReport(jsonException);
            }

            postEventsResult(new EventsResult(events, highestEventNumber), listener);
        });
    }

    private void postEventsResult(EventsResult eventsResult, EventsResultListener listener) {
        mMainExecutor.execute(() -> listener.onResult(eventsResult));
    }

    public interface CompletionListener {
        void onComplete();
    }

    public void clearEventStore(CompletionListener completionListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            setUserToken(null);
            // The token is cleared first, so events added afterwards are stored without one until
            // a new token is saved; the new handle replaces mDatabase for all later tasks.
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (completionListener != null) {
                mMainExecutor.execute(() -> completionListener.onComplete());
            }
        });
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    public void closeDatabase() {
        // Runs on the caller's thread, unlike the other database methods here.
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    // Must be called from main thread, returns result on main thread.
    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();
        // Reads the token in the background, then answers on the main executor; with no token the
        // listener is queued and a download started, and notifyTokenListeners later calls it with
        // the token or with onFailedTokenDownload. Each call made without a token starts another
        // download.
        mBackgroundExecutor.execute(() -> {
            String token = getUserToken();
            mMainExecutor.execute(() -> {
                if (token != null) {
                    tokenListener.onReceivedToken(token);
                } else {
                    mTokenListeners.add(tokenListener);
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        });
    }

    public void deleteEvents(long lastSuccessfulUpload) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            // Removes each event with _ID up to and including the number, matching a batch's
            // highestEventNumber; NO_EVENTS deletes nothing because ids start at 1.
            int deleted = mDatabase.delete(AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    AnalyticsEventDatabaseHelper.Event._ID + "<= ?",
                    new String[]{lastSuccessfulUpload + ""});
            Log.debug("Deleted row count: " + deleted);
            // VACUUM rebuilds the file so the space of the deleted rows is given back.
            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    // -- IAnalyticsUserTokenDownloader.TokenListener callbacks

    @Override
    public void onReceivedToken(String userToken) {
        // The token is saved in the background before listeners are told, so a notified listener
        // can already get it from getUserToken.
        mBackgroundExecutor.execute(() -> {
            saveUserToken(userToken);
            mMainExecutor.execute(() -> notifyTokenListeners(userToken));
        });
    }

    @Override
    public void onFailedTokenDownload() {
        // Nothing is saved; waiting listeners get onFailedTokenDownload and are removed.
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    private static final String EVENT_NUMBER_KEY = "eventNumber";

    private JSONArray createEvents() {
        // Oldest first by _ID, at most EVENT_LIMIT rows; a row whose JSON fails is skipped, yet if
        // its id is below the batch's highest number deleteEvents still removes it.
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                AnalyticsEventDatabaseHelper.Event._ID,
                EVENT_LIMIT + ""
        );
        JSONArray eventsArray = new JSONArray();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject event = getEventFromDatabase(cursor);
                if (event != null) {
                    eventsArray.put(event);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return eventsArray;
    }

    private static final int EVENT_LIMIT = 500;

    private String getUserTokenFromDatabase() {
        // Reads at most one row; saveUserToken empties the table before inserting, so it holds no
        // more. An empty table gives null.
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Token.TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                null,
                "1"
        );
        String userToken = null;
        if (cursor.moveToFirst()) {
            userToken = cursor.getString(
                    cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN));
        }
        cursor.close();
        return userToken;
    }

    private JSONObject getEventFromDatabase(Cursor cursor) {
        long eventNumber = cursor.getLong(
                cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));
        String name = cursor.getString(
                cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
        // DATE is read back as a long, the value addEvent stored from event.timestamp.
        long timestamp = cursor.getLong(
                cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
        String parameters = cursor.getString(
                cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
        String token = cursor.getString(
                cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));
        Assertions.assertTrue(name != null);
        Assertions.assertTrue(token != null);

        JSONObject event = new JSONObject();
        try {
            // Client and SDK fields repeat in every event; clientUploadTimestamp is when the batch
            // is built, not when the event happened.
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", token);
            event.put(EVENT_NUMBER_KEY, eventNumber);
            event.put("richieSDKVersion", RichieConstants.SDK_VERSION);
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", timestamp);
            // name was stored as a JSON array string and parameters as a JSON object string; a
            // parse failure drops only this event by returning null.
            event.put("name", new JSONArray(name));

            if (parameters != null) {
                JSONObject parametersObject = new JSONObject(parameters);
                event.put("parameters", parametersObject);
            }

            return event;

        } catch (JSONException jsonException) {
            Log.error(jsonException);
            RichieErrorReporting.INSTANCE.sendErrorReport(jsonException);
            return null;
        }
    }

    private void saveUserToken(String userToken) {
        Assertions.assertNotMainThread();

        // Only the first token is kept: when one is already set, the call does nothing.
        if (getUserToken() == null) {
            // The transaction makes replacing the token row and stamping untokened events commit
            // together; after an exception neither is kept.
            mDatabase.beginTransaction();

            try {
                ContentValues values = new ContentValues();
                values.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, userToken);

                mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
                mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, values);

                ContentValues eventValues = new ContentValues();
                eventValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, userToken);
                // Every event stored while no token existed now gets this one, so
                // getEventFromDatabase finds a token on each row.
                int updated = mDatabase.update(AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                        eventValues,
                        AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL",
                        null);
                Log.debug("Updated row count: " + updated);

                mDatabase.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.error(ex);
                RichieErrorReporting.INSTANCE.sendErrorReport(ex);
            } finally {
                mDatabase.endTransaction();
                // In finally, so the in-memory token is set whether or not the transaction
                // committed.
                setUserToken(userToken);
            }
        }
    }

    private void notifyTokenListeners(String userToken) {
        for (IAnalyticsUserTokenDownloader.TokenListener tokenListener
                : mTokenListeners) {
            if (userToken != null) {
                tokenListener.onReceivedToken(userToken);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        // Cleared after the loop, so each queued listener is called once per notification.
        mTokenListeners.clear();
    }

    private static int getTimeZoneOffset() {
        Date date = new Date();
        // getOffset gives milliseconds for the current instant, daylight saving included; dividing
        // by 1000 gives seconds, so UTC+2 gives 7200.
        return TimeZone.getDefault().getOffset(date.getTime()) / 1000;
    }
}
