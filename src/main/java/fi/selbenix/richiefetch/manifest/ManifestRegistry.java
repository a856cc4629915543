/*
 * Records where the files of registered manifests were placed, so a content hash can be turned
 * into local paths where a copy may already exist. Manifests registered by path are saved as a
 * Gson JSON list in the atomic data store and survive restarts. Ephemeral ones live only in
 * mLocations. Each public method is synchronized and first calls loadStoredManifests. That method
 * reads the store once, lazily, and turns each saved entry whose manifest still parses into a
 * location. Lookups walk mLocations from the end, so later registrations are reported first.
 */
package fi.selbenix.richiefetch.manifest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Knows where on disk the files of earlier manifests were put, so that a file with the same hash
 * can be copied from there instead of downloaded again. Manifests saved on disk are remembered in
 * the data store (as paths relative to the root where possible); ephemeral ones only in memory.
 */
public class ManifestRegistry {
    /**
     * JSON keys of a stored entry. ABSOLUTE_PATH_KEY marks a path dictionary that holds a plain
     * absolute path instead of the relative path factory's representation.
     */
    private static final String MANIFEST_KEY = "manifest";
    private static final String DESTINATION_KEY = "destination";
    private static final String ABSOLUTE_PATH_KEY = "absolutePath";

    private final AtomicFileDataStore mDataStore;
    private final RelativePathFactory mRelativePathFactory;
    /**
     * Each entry: the manifest's path and the destination folder, as stored.
     */
    private List<HashMap<String, HashMap<String, String>>> mStoredManifests;
    /**
     * Kept in registration order: entries loaded from the store come first, then each registration
     * in this process is appended. localPathsForHashId relies on this order to list newest first.
     */
    private final List<ManifestLocation> mLocations = new ArrayList<>();

    private static class ManifestLocation {
        final Manifest manifest;
        final String destinationDir;
        /**
         * Null for ephemeral manifests. For saved ones it is the exact entry written to the store,
         * so re-registering the same path and destination can find and drop the older location.
         */
        HashMap<String, HashMap<String, String>> storedEntry;

        ManifestLocation(Manifest manifest, String destinationDir) {
            this.manifest = manifest;
            this.destinationDir = destinationDir;
        }
    }

    public ManifestRegistry(AtomicFileDataStore dataStore, RelativePathFactory relativePathFactory) {
        mDataStore = dataStore;
        mRelativePathFactory = relativePathFactory;
    }

    /**
     * Loading before appending keeps locations from the store ahead of this one. A later lazy load
     * would otherwise append them after it and make them look newer.
     */
    public synchronized void registerEphemeralManifest(Manifest manifest, String destinationDir) {
        loadStoredManifests();
        mLocations.add(new ManifestLocation(manifest, destinationDir));
    }

    /**
     * Remembers the manifest saved at manifestPath, whose files go under destinationDir.
     */
    public synchronized void registerManifestFromPath(String manifestPath, String destinationDir) {
        // Loading first also makes the write below carry the earlier saved entries as well as the
        // new one.
        loadStoredManifests();
        Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
        // A manifest that cannot be parsed is neither recorded nor written.
        if (manifest == null) {
            return;
        }
        // Entries are compared by map equality, so the same manifest path and destination, in the
        // same representation, match an earlier entry.
        HashMap<String, HashMap<String, String>> entry = new HashMap<>();
        entry.put(MANIFEST_KEY, pathRepresentation(manifestPath));
        entry.put(DESTINATION_KEY, pathRepresentation(destinationDir));
        // Removes the first equal saved entry. The re-add below moves the registration to the end,
        // which makes it the newest.
        mStoredManifests.remove(entry);
        // Walks backwards so that removing an element does not shift the ones not yet visited.
        // Ephemeral locations have a null storedEntry and never match.
        for (int i = mLocations.size() - 1; i >= 0; i--) {
            if (entry.equals(mLocations.get(i).storedEntry)) {
                mLocations.remove(i);
            }
        }
        mStoredManifests.add(entry);
        try {
            // The whole list is serialized on every registration. If the write fails, the
            // registration still counts for this process but will not be loaded on the next start.
            mDataStore.write(new Gson().toJson(mStoredManifests).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.error("Couldn't store the manifest registry: " + e);
        }
        ManifestLocation location = new ManifestLocation(manifest, destinationDir);
        location.storedEntry = entry;
        mLocations.add(location);
    }

    /**
     * Every place where a registered manifest puts a file with this hash, newest first. The files
     * need not exist.
     */
    public synchronized List<String> localPathsForHashId(String hashId) {
        loadStoredManifests();
        // A LinkedHashSet keeps the newest-first order and drops a path that two manifests
        // produce. For example, two registrations with the same destination, each listing the hash
        // at a/b.jpg, give one path.
        Set<String> paths = new LinkedHashSet<>();
        for (int i = mLocations.size() - 1; i >= 0; i--) {
            ManifestLocation location = mLocations.get(i);
            for (ManifestFile file : location.manifest.getFiles()) {
                if (file.getHashId().equals(hashId)) {
                    // File(parent, child) joins the destination and the manifest's relative path.
                    // getAbsolutePath resolves a relative destination against the working
                    // directory.
                    paths.add(new File(location.destinationDir, file.getRelativePath()).getAbsolutePath());
                }
            }
        }
        return new ArrayList<>(paths);
    }

    private HashMap<String, String> pathRepresentation(String path) {
        // The path is made absolute before the factory sees it. When the factory returns null, the
        // single-key fallback below is stored instead.
        RelativePath relativePath = mRelativePathFactory.relativePath(new File(path).getAbsolutePath());
        if (relativePath != null) {
            return relativePath.dictionaryRepresentation();
        }
        HashMap<String, String> absolute = new HashMap<>();
        absolute.put(ABSOLUTE_PATH_KEY, new File(path).getAbsolutePath());
        return absolute;
    }

    private String absolutePath(HashMap<String, String> representation) {
        // Checked before asking the factory, so a relative representation must not contain this
        // key. The method returns null when the factory cannot rebuild the path, and the loader
        // then skips the entry.
        if (representation.containsKey(ABSOLUTE_PATH_KEY)) {
            return representation.get(ABSOLUTE_PATH_KEY);
        }
        RelativePath relativePath = mRelativePathFactory.relativePath(representation);
        return relativePath != null ? relativePath.absolutePath() : null;
    }

    /**
     * Reads the stored manifests once, on first use.
     */
    private void loadStoredManifests() {
        // Runs once per instance. Later calls return here even if the first read failed or found
        // nothing.
        if (mStoredManifests != null) {
            return;
        }
        // Assigned before reading, so a failed read still counts as loaded and is not retried.
        mStoredManifests = new ArrayList<>();
        try {
            byte[] data = mDataStore.read();
            // Null data means nothing has been stored yet, and the list stays empty.
            if (data != null) {
                List<HashMap<String, HashMap<String, String>>> stored = new Gson().fromJson(
                        new String(data, StandardCharsets.UTF_8),
                        new TypeToken<ArrayList<HashMap<String, HashMap<String, String>>>>() {}.getType());
                // Gson returns null for empty JSON text.
                if (stored != null) {
                    mStoredManifests.addAll(stored);
                }
            }
        } catch (Exception e) {
            // Catching Exception covers Gson's unchecked parse errors as well as IOException.
            Log.error("Couldn't read the manifest registry: " + e);
        }
        // An entry whose paths cannot be resolved or whose manifest no longer parses stays in
        // mStoredManifests. It is therefore written again, but gets no location, so lookups ignore
        // it.
        for (HashMap<String, HashMap<String, String>> entry : mStoredManifests) {
            String manifestPath = absolutePath(entry.get(MANIFEST_KEY));
            String destinationDir = absolutePath(entry.get(DESTINATION_KEY));
            Manifest manifest = manifestPath != null ? ManifestPersistence.parseManifestFromPath(manifestPath) : null;
            if (manifest != null && destinationDir != null) {
                ManifestLocation location = new ManifestLocation(manifest, destinationDir);
                location.storedEntry = entry;
                mLocations.add(location);
            }
        }
    }
}
