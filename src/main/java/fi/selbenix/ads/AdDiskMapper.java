package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Maps container directories to their ad identifiers and remote URLs, persisted asynchronously
 * to a JSON file in the base directory.
 */
class AdDiskMapper {

    /**
     * A single thread runs the saves in submission order, so a later snapshot is never overwritten
     * by an earlier one.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private File mBaseDirectory;
    private Map<String, Properties> mContainers = new HashMap<>();

    public AdDiskMapper() {
    }

    /**
     * One state file per base directory, holding every container's mapping.
     */
    private static File getAdStateFile(File adBaseDirectory) {
        return new File(adBaseDirectory, "adstates.json");
    }

    /**
     * Attempts to load an existing database of ads.
     *
     * @return properties describing existing ads, or null if they could not be loaded.
     */
    private static Map<String, Properties> loadDatabase(final File baseDir) {
        JSONObject jObject = Helpers.loadJsonObject(getAdStateFile(baseDir));
        if(jObject != null)
        {
            Map<String, Properties> ad_data = parseAdData(jObject);
            Log.debug("Ads loaded.");
            return ad_data;
        }
        else
        {
            Log.debug("Could not load ad state data.");
            return null;
        }
    }

    /**
     * Creates a Map object containing the ads specified in the JSONObject jObject
     *
     * @param jObject JSON object mapping container paths to ad properties
     * @return Map object containing parsed ad data.
     */
    private static Map<String, Properties> parseAdData(JSONObject jObject)
    {
        // A parse failure partway through returns the entries read so far rather than null, so the
        // caller keeps a partial map.
        Map<String, Properties> map = new HashMap<>();

        try {
            for (Iterator<String> it = jObject.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject obj = jObject.getJSONObject(key);

                Properties props = new Properties();

                for (Iterator<String> itr = obj.keys(); itr.hasNext(); ) {
                    String keyItr = itr.next();
                    // getString fails on a non-string value, which stops parsing of every
                    // remaining container.
                    props.setProperty(keyItr, obj.getString(keyItr));
                }

                map.put(key, props);
            }
        } catch (Exception ex) {
            Log.error("Error parsing JSON", ex);
        }

        return map;
    }

    /**
     * Persists the database of ads.
     *
     * @param ads     ads to write
     */
    private static void saveAdData(final Map<String, Properties> ads, final File baseDir) {
        try {
            JSONObject jObject = new JSONObject();

            // Each container maps to a nested object of identifier to remote URL.
            for (String key : ads.keySet())
            {
                Properties props = ads.get(key);
                jObject.put(key, new JSONObject(props)); // store the corresponding properties data
            }

            String data = jObject.toString();
            Helpers.saveStringToDisk(getAdStateFile(baseDir), data);
        } catch (Exception ex) {
            Log.error("Couldn't create JSON.", ex);
        }
    }

    /**
     * Persists the database of ads asynchronously.
     *
     * @param ads      ads to write
     * @param executor executor
     */
    private static void saveAdDataAsync(final Map<String, Properties> ads, final File baseDir, Executor executor) {

        // Copies the ad map.
        final Map<String, Properties> copy = new HashMap<>(ads);

        LegacyAsyncTask.voidAsyncTask(() -> {
            saveAdData(copy, baseDir);
            return null;
        }, executor);
    }

    /**
     * Stores an ad key mapping to disk.
     *
     * @param ad  the ad to persist
     */
     public void add(Ad ad) {

        // loadContainers must run first, because saves need the base directory.
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }

        final String containerPath = ad.getContainerDir().getPath();
        Properties props = mContainers.get(containerPath);

        // The first ad for a container creates its Properties, and later ads with the same
        // identifier overwrite the stored URL.
        if(props == null)
        {
            props = new Properties();
            props.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            mContainers.put(containerPath, props);
        }
        else
            props.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());

        // Every change writes the whole map again, not just the changed entry.
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * Loads containers from disk.
     *
     * @param baseDirectory The directory from which to load containers.
     * @return Map of container paths to the identifiers and remote URLs of their ads.
     */
    public Map<String, Properties> loadContainers(File baseDirectory) {
        // The base directory is set even when loading fails, so add and remove work afterwards
        // against the empty or earlier map.
        mBaseDirectory = baseDirectory;
        final Map<String, Properties> loadedContainers = loadDatabase(baseDirectory);
        // On a missing or unreadable file the existing map is kept rather than cleared.
        if (loadedContainers != null) {
            mContainers = loadedContainers;
        }
        // Returns the live map, so changes the caller makes are seen by later saves.
        return mContainers;
    }

    /**
     * Removes a container key and all nested keys from disk.
     *
     * @param containerDir the container directory
     */
    public void remove(File containerDir) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }

        mContainers.remove(containerDir.getPath());
        saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
    }

    /**
     * Removes an ad key mapping from disk.
     *
     * @param adIdentifier  the key to remove
     * @param containerDir the container directory
     */
    public void remove(
            String adIdentifier,
            File containerDir
    ) {
        if (mBaseDirectory == null) {
            throw new IllegalStateException("Containers have not been loaded");
        }

        Properties props = mContainers.get(containerDir.getPath());

        // Unknown containers are ignored and nothing is saved; a missing identifier still triggers
        // a save.
        if(props != null)
        {
            props.remove(adIdentifier);
            saveAdDataAsync(mContainers, mBaseDirectory, EXECUTOR);
        }
    }
}
