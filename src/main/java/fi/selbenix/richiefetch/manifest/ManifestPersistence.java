package fi.selbenix.richiefetch.manifest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.common.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps a downloaded manifest on disk together with the base URL its file URLs resolve against,
 * as {"baseUrl": "…", "manifest": "<the manifest as downloaded>"}.
 */
public class ManifestPersistence {
    private ManifestPersistence() {
    }

    /**
     * Null when nothing readable is stored at the path.
     */
    public static Manifest parseManifestFromPath(String path) {
        File file = new File(path);
        // A missing file or a directory means nothing is stored, and nothing is logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            JsonObject stored = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // The raw text is parsed again with the saved base URL, so relative file URLs resolve
            // as they did when first downloaded.
            return ManifestParser.parseManifest(stored.get("manifest").getAsString(), stored.get("baseUrl").getAsString());
        } catch (Exception e) {
            Log.error("Couldn't read manifest at " + path + ": " + e);
            return null;
        }
    }

    /**
     * Writes a temp file beside the target and renames it into place.
     */
    public static boolean writeManifestData(String data, String baseUrl, String path) {
        JsonObject stored = new JsonObject();
        stored.addProperty("baseUrl", baseUrl);
        // Kept as a string rather than parsed JSON, so the manifest stays exactly as downloaded.
        stored.addProperty("manifest", data);
        File file = new File(path);
        // The temp file sits beside the target, on the same file system, so the move can be a
        // rename. A failed write leaves the old file untouched.
        File temp = new File(path + ".tmp");
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                return false;
            }
            Files.write(temp.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.error("Couldn't write manifest to " + path + ": " + e);
            // A partly written temp file is not left beside the target.
            temp.delete();
            return false;
        }
    }
}
