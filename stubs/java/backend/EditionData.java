/*
 * Part of the backend stand-in (see BackendServer): one edition description of the data folder
 * (editions/*.json), read fresh on every request so that a changed folder shows up in the
 * catalogs and their diffs.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class EditionData {
    final String uuid;
    final String org;
    final String productTag;
    final String productName;
    final String name;
    final String description;
    final OffsetDateTime publishedAt;
    final OffsetDateTime featuredUntil;
    final boolean free;
    final int metadataVersion;
    final int packageVersion;
    final int pageWidth;
    final int pageHeight;
    final boolean wrappedKey;
    /** "use_spreads": the reader pairs the pages into spreads. */
    final boolean useSpreads;
    final JsonArray pages;
    /** "ad_slot_name": the slot whose ads the reader places between the pages, or null. */
    final String adSlotName;
    /** "cover_color", else the first page's colour. */
    final String coverColor;
    /** Changes whenever the description file does. */
    final String contentHash;

    private EditionData(JsonObject o, byte[] raw) {
        uuid = o.get("uuid").getAsString().toLowerCase(Locale.ROOT);
        org = o.get("org").getAsString();
        productTag = str(o, "product_tag", org);
        productName = str(o, "product_name", productTag);
        name = str(o, "name", productName);
        description = str(o, "description", "");
        publishedAt = OffsetDateTime.parse(o.get("published_at").getAsString());
        featuredUntil = o.has("featured_until") && !o.get("featured_until").isJsonNull()
                ? OffsetDateTime.parse(o.get("featured_until").getAsString()) : null;
        free = o.has("free") && o.get("free").getAsBoolean();
        int version = o.has("version") ? o.get("version").getAsInt() : 1;
        metadataVersion = o.has("metadata_version") ? o.get("metadata_version").getAsInt() : version;
        packageVersion = o.has("package_version") ? o.get("package_version").getAsInt() : version;
        JsonArray size = o.has("page_size") ? o.getAsJsonArray("page_size") : null;
        pageWidth = size == null ? 1000 : size.get(0).getAsInt();
        pageHeight = size == null ? 1414 : size.get(1).getAsInt();
        wrappedKey = !o.has("wrapped_key") || o.get("wrapped_key").getAsBoolean();
        useSpreads = o.has("use_spreads") && o.get("use_spreads").getAsBoolean();
        pages = o.getAsJsonArray("pages");
        adSlotName = str(o, "ad_slot_name", null);
        coverColor = str(o, "cover_color", pages.get(0).getAsJsonObject().get("color").getAsString());
        contentHash = Crypto.hex(Crypto.sha256(raw)).substring(0, 16);
    }

    /** Every description in <data>/editions, sorted by file name. */
    static List<EditionData> load(File dataDir) throws IOException {
        File[] files = new File(dataDir, "editions").listFiles((d, n) -> n.endsWith(".json"));
        List<EditionData> out = new ArrayList<>();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            byte[] raw = java.nio.file.Files.readAllBytes(f.toPath());
            JsonElement json = com.google.gson.JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            out.add(new EditionData(json.getAsJsonObject(), raw));
        }
        return out;
    }

    static EditionData find(File dataDir, String uuid) throws IOException {
        for (EditionData e : load(dataDir)) {
            if (e.uuid.equalsIgnoreCase(uuid)) return e;
        }
        return null;
    }

    /** "org/product", or just the tag when the product tag is the org tag, as the SDK names products. */
    String productId() {
        return productTag.equals(org) ? org : org + "/" + productTag;
    }

    JsonObject page(int index) {
        return pages.get(index).getAsJsonObject();
    }

    Color pageColor(int index) {
        return Color.decode(page(index).get("color").getAsString());
    }

    /**
     * UTC with the given offset text, e.g. "2026-12-01T03:00:00+00:00", a form that both the
     * catalog reader and SQLite's datetime() take.
     */
    static String catalogDate(OffsetDateTime t, String utcOffset) {
        return t.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)) + utcOffset;
    }

    /** "yyyy-MM-dd HH:mm:ss +0000", the form of the issue XML. */
    static String xmlDate(OffsetDateTime t) {
        return t.withOffsetSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)) + " +0000";
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }
}
