/*
 * Part of the backend stand-in (see BackendServer): the per-organization SQLite catalogs that the
 * SDK's OrganizationDatabaseUpdater downloads, built from the edition descriptions of the data
 * folder, and the SQL-lines diffs from an earlier issues_hash to the current catalog.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.sqlite.SQLiteDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

final class Catalogs {
    static final String SQLITE_TYPE = "application/vnd.sqlite3";
    static final String DIFF_TYPE = "application/x-richie-sqlite-diff";
    static final String[] ISSUE_COLUMNS = {
            "uuid", "name", "description", "published_at", "product_name", "org_tag", "product_tag",
            "is_available_free", "master_cover", "metadata_version", "package_version"
    };
    private static final String BASE = "{{base}}";

    private final File dataDir;
    /** org -> issues_hash -> the catalog rows it stood for, kept for every catalog served. */
    private final Map<String, Map<String, Snapshot>> history = new HashMap<>();
    private final Map<String, byte[]> builtDatabases = new HashMap<>();

    Catalogs(File dataDir) {
        this.dataDir = dataDir;
    }

    /** One catalog state: uuid -> issues row (cover URL with a base placeholder) and featured_until. */
    static final class Snapshot {
        final TreeMap<String, Object[]> issues = new TreeMap<>();
        final TreeMap<String, String> featuredUntil = new TreeMap<>();
        String hash;
    }

    List<String> orgs() throws IOException {
        JsonObject settings = BackendServer.readJson(new File(dataDir, "backend.json")).getAsJsonObject();
        TreeSet<String> orgs = new TreeSet<>();
        if (settings.has("orgs")) {
            for (JsonElement e : settings.getAsJsonArray("orgs")) orgs.add(e.getAsString());
        } else {
            for (EditionData e : EditionData.load(dataDir)) orgs.add(e.org);
        }
        return new ArrayList<>(orgs);
    }

    private String generation() throws IOException {
        JsonObject settings = BackendServer.readJson(new File(dataDir, "backend.json")).getAsJsonObject();
        return EditionData.str(settings, "catalog_generation", "1");
    }

    private synchronized Snapshot current(String org) throws IOException {
        JsonObject settings = BackendServer.readJson(new File(dataDir, "backend.json")).getAsJsonObject();
        String utcOffset = "+00:00";
        Snapshot s = new Snapshot();
        for (EditionData e : EditionData.load(dataDir)) {
            if (!e.org.equals(org)) continue;
            JsonObject cover = new JsonObject();
            cover.addProperty("url", BASE + "covers/" + e.uuid + ".jpg");
            cover.addProperty("width", e.pageWidth);
            cover.addProperty("height", e.pageHeight);
            s.issues.put(e.uuid, new Object[]{
                    e.uuid, e.name, e.description, EditionData.catalogDate(e.publishedAt, utcOffset), e.productName,
                    e.org, e.productTag, e.free ? 1 : 0, cover.toString(), e.metadataVersion, e.packageVersion
            });
            if (e.featuredUntil != null) s.featuredUntil.put(e.uuid, EditionData.catalogDate(e.featuredUntil, utcOffset));
        }
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, Object[]> row : s.issues.entrySet()) {
            canonical.append(Arrays.deepToString(row.getValue())).append('|')
                    .append(s.featuredUntil.get(row.getKey())).append('\n');
        }
        s.hash = Crypto.hex(Crypto.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        history.computeIfAbsent(org, k -> new HashMap<>()).put(s.hash, s);
        return s;
    }

    BackendServer.Reply full(String org, String base) throws IOException, SQLException {
        if (!orgs().contains(org)) return BackendServer.Reply.error(404, "unknown organization");
        Snapshot s = current(org);
        String key = org + "|" + s.hash + "|" + generation() + "|" + base;
        byte[] db;
        synchronized (this) {
            db = builtDatabases.get(key);
            if (db == null) {
                db = build(s, generation(), base);
                builtDatabases.put(key, db);
            }
        }
        return new BackendServer.Reply(200, SQLITE_TYPE, db);
    }

    /**
     * The changes from the asked hash to the current catalog as SQL lines under the merged-diff
     * header; the whole database instead when the hash or generation is not one this stand-in
     * served (the client then saves it as its new catalog).
     */
    BackendServer.Reply diff(String org, String askedHash, String generation, String base) throws IOException, SQLException {
        if (!orgs().contains(org)) return BackendServer.Reply.error(404, "unknown organization");
        Snapshot now = current(org);
        Snapshot before;
        synchronized (this) {
            before = history.get(org).get(askedHash);
        }
        if (before == null || !generation().equals(generation)) return full(org, base);

        JsonObject head = new JsonObject();
        head.addProperty("previous_issues_hash", askedHash);
        head.addProperty("issues_hash", now.hash);
        head.addProperty("generation", generation);
        StringBuilder sql = new StringBuilder("-- richie-sqlite-diff-merged: ").append(head).append('\n');
        if (!before.hash.equals(now.hash)) {
            for (String uuid : before.issues.keySet()) {
                if (!now.issues.containsKey(uuid)) {
                    sql.append("DELETE FROM issues WHERE uuid = ").append(literal(uuid)).append(";\n");
                    sql.append("DELETE FROM issues_ext WHERE uuid = ").append(literal(uuid)).append(";\n");
                }
            }
            for (Map.Entry<String, Object[]> row : now.issues.entrySet()) {
                String uuid = row.getKey();
                Object[] old = before.issues.get(uuid);
                if (old == null || !Arrays.equals(old, row.getValue())) {
                    sql.append("INSERT OR REPLACE INTO issues (").append(String.join(", ", ISSUE_COLUMNS)).append(") VALUES (");
                    Object[] values = row.getValue();
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) sql.append(", ");
                        sql.append(literal(withBase(values[i], base)));
                    }
                    sql.append(");\n");
                }
                String featured = now.featuredUntil.get(uuid);
                String oldFeatured = before.featuredUntil.get(uuid);
                if (featured != null && !featured.equals(oldFeatured)) {
                    sql.append("INSERT OR REPLACE INTO issues_ext (uuid, featured_until) VALUES (")
                            .append(literal(uuid)).append(", ").append(literal(featured)).append(");\n");
                } else if (featured == null && oldFeatured != null) {
                    sql.append("DELETE FROM issues_ext WHERE uuid = ").append(literal(uuid)).append(";\n");
                }
            }
            sql.append("UPDATE meta SET value = ").append(literal(now.hash)).append(" WHERE key = 'issues_hash';\n");
            sql.append("INSERT OR REPLACE INTO meta (key, value) VALUES ('previous_issues_hash', ")
                    .append(literal(askedHash)).append(");\n");
        }
        return new BackendServer.Reply(200, DIFF_TYPE, sql.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object withBase(Object value, String base) {
        return value instanceof String ? ((String) value).replace(BASE, base) : value;
    }

    /** An SQL literal on one line (the client runs the diff line by line). */
    private static String literal(Object value) {
        if (value == null) return "NULL";
        if (value instanceof Number) return value.toString();
        String quoted = "'" + value.toString().replace("'", "''") + "'";
        return quoted.replace("\r", "").replace("\n", "' || char(10) || '");
    }

    private static byte[] build(Snapshot s, String generation, String base) throws IOException, SQLException {
        File file = File.createTempFile("catalog", ".sqlite3");
        try {
            Files.delete(file.toPath());
            SQLiteDataSource source = new SQLiteDataSource();
            source.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
            try (Connection c = source.getConnection()) {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("CREATE TABLE issues (uuid TEXT PRIMARY KEY NOT NULL, name TEXT, description TEXT, "
                            + "published_at TEXT NOT NULL, product_name TEXT, org_tag TEXT NOT NULL, product_tag TEXT NOT NULL, "
                            + "is_available_free INTEGER NOT NULL, master_cover TEXT NOT NULL, "
                            + "metadata_version INTEGER NOT NULL, package_version INTEGER NOT NULL)");
                    st.executeUpdate("CREATE TABLE issues_ext (uuid TEXT PRIMARY KEY NOT NULL, featured_until TEXT)");
                    st.executeUpdate("CREATE TABLE meta (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
                }
                c.setAutoCommit(false);
                String marks = String.join(", ", java.util.Collections.nCopies(ISSUE_COLUMNS.length, "?"));
                try (PreparedStatement ins = c.prepareStatement(
                        "INSERT INTO issues (" + String.join(", ", ISSUE_COLUMNS) + ") VALUES (" + marks + ")")) {
                    for (Object[] row : s.issues.values()) {
                        for (int i = 0; i < row.length; i++) ins.setObject(i + 1, withBase(row[i], base));
                        ins.executeUpdate();
                    }
                }
                try (PreparedStatement ins = c.prepareStatement("INSERT INTO issues_ext (uuid, featured_until) VALUES (?, ?)")) {
                    for (Map.Entry<String, String> f : s.featuredUntil.entrySet()) {
                        ins.setString(1, f.getKey());
                        ins.setString(2, f.getValue());
                        ins.executeUpdate();
                    }
                }
                Map<String, String> meta = new LinkedHashMap<>();
                meta.put("issues_hash", s.hash);
                meta.put("generation", generation);
                try (PreparedStatement ins = c.prepareStatement("INSERT INTO meta (key, value) VALUES (?, ?)")) {
                    for (Map.Entry<String, String> m : meta.entrySet()) {
                        ins.setString(1, m.getKey());
                        ins.setString(2, m.getValue());
                        ins.executeUpdate();
                    }
                }
                c.commit();
            }
            return Files.readAllBytes(file.toPath());
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }
}
