package fi.selbenix.ads;

import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Rebuilds the in-memory ad states from the disk mapper's records. Every recorded ad reached the
 * EXISTS state before it was written, so it is restored as EXISTS; the manager then drops those
 * whose files are gone (AdStates.verifyAllAds). Loading completes on the
 * calling thread: the manager's callers wait for it while holding the main thread.
 */
class AdStateLoader {
    private final AdManager mAdManager;
    private final AdDiskMapper mAdDiskMapper;

    interface LoadCompletionHandler {
        void loadingCompleted(Map<String, Map<String, Ad>> containers);
    }

    public AdStateLoader(AdManager adManager, AdDiskMapper adDiskMapper) {
        mAdManager = adManager;
        mAdDiskMapper = adDiskMapper;
    }

    /**
     * Each record maps a container path to properties of identifier and package URL. The handler
     * is called before this method returns.
     */
    public void loadState(File adRoot, LoadCompletionHandler completionHandler) {
        Map<String, Properties> records = mAdDiskMapper.loadContainers(adRoot);
        Map<String, Map<String, Ad>> containers = new HashMap<>();

        for (Map.Entry<String, Properties> record : records.entrySet()) {
            File containerDir = new File(record.getKey());
            Map<String, Ad> container = new HashMap<>();
            for (String identifier : record.getValue().stringPropertyNames()) {
                try {
                    // A stored URL that no longer parses drops only that ad, and the rest of the
                    // container still loads.
                    URL remoteURL = new URL(record.getValue().getProperty(identifier));
                    Ad ad = new Ad(identifier, remoteURL, containerDir, mAdManager);
                    ad.setState(Ad.State.EXISTS);
                    container.put(identifier, ad);
                } catch (MalformedURLException e) {
                    Log.error("Skipping stored ad '" + identifier + "'", e);
                }
            }
            // A container whose ads were all skipped is still kept, as an empty map.
            containers.put(record.getKey(), container);
        }

        completionHandler.loadingCompleted(containers);
    }
}
