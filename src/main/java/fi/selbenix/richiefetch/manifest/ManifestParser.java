package fi.selbenix.richiefetch.manifest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.common.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a manifest: {"files": [{"path": "pages/1.jpg", "hash": "…", "size": 1234, "url": "…"}]}.
 * "path" is the file's place under the destination folder; "url" (optional, else the path) is
 * resolved against the manifest's base URL; "size" is optional.
 */
public class ManifestParser {
    private ManifestParser() {
    }

    /**
     * Null when the data is not a manifest, or a file lacks its path or hash.
     */
    public static Manifest parseManifest(String data, String baseUrl) {
        // A missing field or wrong type in any single file makes the whole manifest null, not just
        // that entry.
        try {
            JsonObject root = JsonParser.parseString(data).getAsJsonObject();
            URI base = new URI(baseUrl);
            List<ManifestFile> files = new ArrayList<>();
            // Without a "files" array the loop throws and the result is null. An empty array gives
            // an empty manifest.
            for (JsonElement element : root.getAsJsonArray("files")) {
                JsonObject file = element.getAsJsonObject();
                String path = file.get("path").getAsString();
                String hash = file.get("hash").getAsString();
                JsonElement url = file.get("url");
                JsonElement size = file.get("size");
                // A JSON null "url" counts as absent. With base ".../issue/manifest.json", path
                // "pages/1.jpg" resolves to ".../issue/pages/1.jpg". An absolute url is kept as it
                // is.
                String remoteUrl = base.resolve(url != null && !url.isJsonNull() ? url.getAsString() : path).toString();
                files.add(new ManifestFile(path, remoteUrl, hash,
                        size != null && !size.isJsonNull() ? size.getAsLong() : -1));
            }
            return new Manifest(files);
        } catch (Exception e) {
            Log.error("Invalid manifest: " + e);
            return null;
        }
    }
}
