/*
 * A string key-value store kept in a map and mirrored to a JSON file. Each entry records its
 * creation time and a maximum age in milliseconds. Expired entries are pruned when the file is
 * loaded and lazily when get() meets them. Every change rebuilds the whole JSON on the calling
 * thread and writes it to disk on the executor. The file is read synchronously in the constructor.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore implements ReadWriteKeyValueStore {
    /**
     * 15,552,000,000 ms is 180 days; it is the default maximum age.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 15552000000l;
    private final File mEntriesFile;
    private final Executor mExecutor;
    private final Clock mClock;
    private final Map<String, Entry> mEntries = new HashMap<>();

    /**
     * Creates a persistent key value store backing up on the file given and using the executor
     * for async serialization to disk.
     * Any invalid values obtained from the file will be discarded
     * @param entriesFile File to read from and persist values to.
     * @param executor Executor to run async operations
     * @param clock Clock giving the current date for entry ages
     */
    public KeyValueStore(File entriesFile, Executor executor, Clock clock) {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
        readPersistedValues();
    }

    private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries) {
        final Map<String, Entry> prunedEntries = new HashMap<>();

        for (String key : entries.keySet()) {
            final KeyValueStore.Entry entry = entries.get(key);

            if (isEntryValid(entry)) {
                prunedEntries.put(key, entry);
            }
        }

        return prunedEntries;
    }

    /**
     * All or nothing: if any entry fails to parse, the map is cleared and returned empty. One
     * malformed entry therefore discards the whole file.
     */
    private static Map<String, Entry> getValidatedEntries(JSONObject entriesJson) {
        final Map<String, Entry> entries = new HashMap<>();
        Iterator<String> i = entriesJson.keys();

        while (i.hasNext()) {
            String key = i.next();
            JSONObject entryJSON;
            final Entry entry;

            try {
                entryJSON = entriesJson.getJSONObject(key);
                entry = new Entry(entryJSON);
            } catch (JSONException e) {
                Log.error(e);
                entries.clear();
                return entries;
            }

            entries.put(key, entry);
        }
        return entries;
    }

    /**
     * The age check is inclusive: an entry created at 1000 ms with max age 500 is valid at 1500
     * and expired at 1501.
     */
    private boolean isEntryValid(Entry entry) {
        long currentTime = mClock.getCurrentDate().getTime();
        long lifeInMilliseconds = currentTime - entry.getCreationDate().getTime();
        return lifeInMilliseconds <= entry.getMaxAge();
    }

    /**
     * On JSONException the method returns before anything is written, so the file keeps its
     * previous contents.
     */
    private void persistValues() {
        JSONObject entriesJson = new JSONObject();

        for (String key : mEntries.keySet()) {
            KeyValueStore.Entry entry = mEntries.get(key);

            try {
                entriesJson.put(key, entry.getJsonObject());
            } catch (JSONException e1) {
                Log.error(e1);
                return;
            }
        }
        // The JSON is fully built before the hand-off; only the string conversion and the write
        // run on the executor.
        mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, entriesJson.toString()));
    }

    private void readPersistedValues() {
        // When the loader returns null the store simply starts empty.
        JSONObject entriesJson = Helpers.loadJsonObject(mEntriesFile);

        if (entriesJson == null) {
            return;
        }

        final Map<String, KeyValueStore.Entry> validatedEntries = getValidatedEntries(entriesJson);
        final Map<String, KeyValueStore.Entry> prunedEntries = getPrunedEntries(validatedEntries);

        mEntries.clear();
        mEntries.putAll(prunedEntries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    public String get(String key) {
        final Entry entry = mEntries.get(key);

        if (entry == null) {
            return null;
        }

        // Expired entries are removed when read, and the removal is persisted.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }

        return entry.getValue();
    }

    /**
     * The six-month default is passed in seconds (15,552,000) and turned back into milliseconds by
     * the three-argument set().
     */
    @Override
    public void set(String key, String value) {
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
    }

    @Override
    public void set(String key, String value, double timeoutInSeconds) {
        // A null value deletes the key. The cast truncates fractional milliseconds, e.g. 1.5009 s
        // becomes 1500 ms.
        if (value != null) {
            Entry entry = new Entry(value, mClock.getCurrentDate(), (long)(timeoutInSeconds * 1000));
            mEntries.put(key, entry);
        } else {
            mEntries.remove(key);
        }

        persistValues();
    }

    /**
     * One stored value with its creation date and maximum age in milliseconds.
     */
    public static class Entry {
        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";

        private final String mValue;
        private final Date mCreationDate;
        private final long mMaxAge;

        public Entry(String value, Date creationDate, long maxAge) {
            mValue = value;
            mCreationDate = creationDate;
            mMaxAge = maxAge;
        }

        public Date getCreationDate() {
            return mCreationDate;
        }

        /**
         * Creation date is written as epoch milliseconds under "creation_date".
         */
        public JSONObject getJsonObject() {
            try {
                JSONObject json = new JSONObject();
                json.put(VALUE_KEY, mValue);
                json.put(CREATION_DATE_KEY, mCreationDate.getTime());
                json.put(MAX_AGE_KEY, mMaxAge);
                return json;
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Reads both stored formats; a missing required key throws JSONException, which makes
         * getValidatedEntries() discard the whole file.
         */
        public Entry(JSONObject json) throws JSONException {
            mValue = json.getString(VALUE_KEY);

            // Entries stored with a 'date' field have no max age stored
            // and get the default of six months.
            if (json.has("date")) {
                mCreationDate = new Date(json.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            }
            else {
                mCreationDate = new Date(json.getLong(CREATION_DATE_KEY));
                mMaxAge = json.getLong(MAX_AGE_KEY);
            }
        }
    }
}
