/*
 * Part of the backend stand-in (see BackendServer): the entitlement answer (download info) for an
 * edition, and the edition package the reader downloads: the issue metadata XML and Archive.tar
 * (page images, content_data), both encrypted AES/CBC with the data key and IV that the download
 * info hands out. Page images and covers are one-colour placeholder JPEGs made at run time.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class EditionPackages {
    private static final Pattern JPEG_VARIANT = Pattern.compile("android_webp_(\\d+)");
    private static final String DEFAULT_VARIANT = "android_webp_800";

    private final File dataDir;
    private final Map<String, byte[][]> built = new HashMap<>();

    EditionPackages(File dataDir) {
        this.dataDir = dataDir;
    }

    private JsonObject settings() throws IOException {
        return BackendServer.readJson(new File(dataDir, "backend.json")).getAsJsonObject();
    }

    // ---------------------------------------------------------------- entitlement

    /**
     * Free editions without a token; paid ones need "Authorization: Bearer <token>" with a token
     * of the settings that covers the edition's product. No token: 400, an expired or unknown
     * token: 401, a token without this product: 403.
     */
    BackendServer.Reply downloadInfo(String guid, String acceptedVariants, String authorization, String base) throws IOException {
        EditionData e = EditionData.find(dataDir, guid);
        if (e == null) return BackendServer.Reply.error(404, "unknown edition");
        JsonObject s = settings();
        if (!e.free) {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
                return BackendServer.Reply.error(400, "token required");
            }
            String token = authorization.substring(7).trim();
            if (contains(s.getAsJsonArray("expired_tokens"), token)) {
                return BackendServer.Reply.error(401, "token expired");
            }
            JsonObject tokens = s.getAsJsonObject("tokens");
            if (tokens == null || !tokens.has(token)) {
                return BackendServer.Reply.error(401, "unknown token");
            }
            JsonArray products = tokens.getAsJsonArray(token);
            if (!contains(products, "*") && !contains(products, e.productId()) && !contains(products, e.org)) {
                return BackendServer.Reply.error(403, "no entitlement to " + e.productId());
            }
        }
        String variant = chooseVariant(acceptedVariants);
        if (variant == null) return BackendServer.Reply.error(404, "no variant of " + acceptedVariants + " is served");

        Keys keys = keys(s, e);
        JsonObject info = new JsonObject();
        info.addProperty("archive_url", packageUrl(base, e, variant, e.packageVersion, "Archive.tar"));
        info.addProperty("metadata_url", packageUrl(base, e, variant, e.metadataVersion, "metadata.xml"));
        info.addProperty("variant_name", variant);
        info.addProperty("metadata_version", e.metadataVersion);
        info.addProperty("package_version", e.packageVersion);
        if (e.wrappedKey) {
            // The data key encrypted with the config ("who am i") key under a per-edition IV.
            byte[] keyIv = Crypto.derive16("key-iv", BackendServer.secret(s), e.uuid);
            byte[] wrapped = Crypto.encrypt(keys.data, Crypto.unhex(s.get("key").getAsString()), keyIv);
            info.addProperty("key", Crypto.hex(wrapped));
            info.addProperty("iv", Crypto.hex(keyIv));
        } else {
            info.addProperty("key", Crypto.hex(keys.data));
        }
        info.addProperty("source_iv", Crypto.hex(keys.sourceIv));
        return BackendServer.Reply.json(200, info);
    }

    private static boolean contains(JsonArray array, String value) {
        if (array == null) return false;
        for (JsonElement el : array) {
            if (el.getAsString().equals(value)) return true;
        }
        return false;
    }

    /** The first accepted JPEG variant (android_webp_<width>), in the client's order of preference. */
    static String chooseVariant(String accepted) {
        if (accepted == null || accepted.trim().isEmpty()) return DEFAULT_VARIANT;
        for (String v : accepted.split(",")) {
            if (JPEG_VARIANT.matcher(v.trim()).matches()) return v.trim();
        }
        return null;
    }

    private static String packageUrl(String base, EditionData e, String variant, int version, String file) {
        return base + "editions/packages/" + e.uuid + "/" + variant + "/" + version + "/" + file;
    }

    static final class Keys {
        byte[] data;
        byte[] sourceIv;
    }

    private static Keys keys(JsonObject settings, EditionData e) {
        Keys k = new Keys();
        String v = e.metadataVersion + "." + e.packageVersion;
        k.data = Crypto.derive16("data-key", BackendServer.secret(settings), e.uuid, v);
        k.sourceIv = Crypto.derive16("source-iv", BackendServer.secret(settings), e.uuid, v);
        return k;
    }

    // ---------------------------------------------------------------- package

    /** The encrypted metadata XML or Archive.tar; null when the edition, variant or version is not served. */
    byte[] packageFile(String uuid, String variant, int version, boolean archive, String base) throws IOException {
        EditionData e = EditionData.find(dataDir, uuid);
        if (e == null || chooseVariant(variant) == null || !variant.equals(chooseVariant(variant))) return null;
        if (version != (archive ? e.packageVersion : e.metadataVersion)) return null;
        JsonObject s = settings();
        String key = e.uuid + "|" + e.contentHash + "|" + variant + "|" + base + "|" + BackendServer.secret(s);
        byte[][] files;
        synchronized (this) {
            files = built.get(key);
            if (files == null) {
                files = build(e, variant, base, keys(s, e));
                built.put(key, files);
            }
        }
        return archive ? files[1] : files[0];
    }

    private byte[][] build(EditionData e, String variant, String base, Keys keys) throws IOException {
        Matcher m = JPEG_VARIANT.matcher(variant);
        if (!m.matches()) throw new IllegalArgumentException(variant);
        int width = Integer.parseInt(m.group(1));
        int height = Math.round(width * (float) e.pageHeight / e.pageWidth);
        double scale = width / (double) e.pageWidth;

        Map<String, byte[]> tar = new LinkedHashMap<>();
        tar.put("pages/", null);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < e.pages.size(); i++) {
            JsonObject page = e.page(i);
            int n = i + 1;
            String dir = "pages/" + n + "/";
            tar.put(dir, null);
            tar.put(dir + "page.jpg", jpeg(width, height, e.pageColor(i)));

            JsonObject contentData = new JsonObject();
            if (page.has("links")) {
                JsonArray links = new JsonArray();
                for (JsonElement l : page.getAsJsonArray("links")) {
                    JsonObject link = new JsonObject();
                    link.addProperty("url", l.getAsJsonObject().get("url").getAsString());
                    link.add("area", scaled(l.getAsJsonObject().getAsJsonArray("area"), scale));
                    links.add(link);
                }
                contentData.add("links", links);
            }
            if (page.has("crossword")) {
                JsonArray crosswords = new JsonArray();
                crosswords.add(crossword(page.getAsJsonObject("crossword"), scale));
                contentData.add("crosswords", crosswords);
            }
            boolean hasContentData = contentData.size() > 0;
            if (hasContentData) tar.put(dir + "content_data.json", contentData.toString().getBytes(StandardCharsets.UTF_8));

            String ad = EditionData.str(page, "ad", null);
            String adXml = "";
            if (ad != null) {
                byte[] zip = BackendServer.adPackage(dataDir, ad);
                if (zip == null) throw new IOException("No ad folder ads/" + ad + " for edition " + e.uuid);
                adXml = "<objects_positioned><object><type>ad</type><richie_ad tag=\"" + esc(ad) + "\" url=\""
                        + esc(base + "ads/packages/" + ad + ".zip") + "\" size=\"" + zip.length + "\"/></object></objects_positioned>";
            }
            String title = EditionData.str(page, "title", "Page " + n);
            items.append("<item><id>").append(n).append("</id><guid>").append(guid(e, "article", n)).append("</guid>")
                    .append("<category>").append(esc(EditionData.str(page, "category", e.productName))).append("</category>")
                    .append("<title>").append(esc(title)).append("</title>")
                    .append("<description>").append(esc(EditionData.str(page, "description", ""))).append("</description>")
                    .append("<author>").append(esc(EditionData.str(page, "author", ""))).append("</author>")
                    .append(ad != null ? "<intent>not_shown_in_toc</intent>" : "")
                    .append(page.has("spread_layout") ? "<spread_layout>" + esc(EditionData.str(page, "spread_layout", "")) + "</spread_layout>" : "")
                    .append("<page").append(flag(page, "replaceable_by_customized_ads")).append(flag(page, "no_ads_after"))
                    .append("><guid>").append(guid(e, "page", n)).append("</guid>")
                    .append("<analytics_id>page-").append(n).append("</analytics_id>")
                    .append("<verticalpage width=\"").append(width).append("\" height=\"").append(height)
                    .append("\" original_width=\"").append(e.pageWidth).append("\" original_height=\"").append(e.pageHeight).append("\">")
                    .append("<ppreview>file://").append(dir).append("page.jpg</ppreview>")
                    .append(hasContentData ? "<content_data>file://" + dir + "content_data.json</content_data>" : "")
                    .append(adXml)
                    .append("</verticalpage></page></item>\n");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<issue guid=\"" + e.uuid + "\" use_spreads=\"" + e.useSpreads + "\" maximum_zoom_factor=\"4\""
                + " metadata_version=\"" + e.metadataVersion + "\" package_version=\"" + e.packageVersion + "\""
                + " zoom_enabled=\"true\" published_date=\"" + EditionData.xmlDate(e.publishedAt) + "\""
                + " display_type=\"" + variant + "\" product_name=\"" + esc(e.productName) + "\""
                + " product_tag=\"" + esc(e.productTag) + "\" product=\"" + esc(e.productId()) + "\""
                + (e.adSlotName != null ? " richie_ad_slot_name=\"" + esc(e.adSlotName) + "\"" : "") + ">\n"
                + "<prerenderportraitsize_unzoomed/>\n"
                + "<issuedescription>" + esc(e.name) + "</issuedescription>\n"
                + "<longdescription>" + esc(e.description) + "</longdescription>\n"
                + "<items>\n" + items + "</items>\n</issue>\n";
        // Trailing spaces fill the last cipher block; XML allows white space after the root element.
        byte[] metadata = Crypto.encrypt(Crypto.pad(xml.getBytes(StandardCharsets.UTF_8), (byte) ' '), keys.data, keys.sourceIv);
        byte[] archive = Crypto.encrypt(Tar.write(tar), keys.data, keys.sourceIv);
        return new byte[][]{metadata, archive};
    }

    /** The page attribute name="true" when the page description sets it. */
    private static String flag(JsonObject page, String name) {
        return page.has(name) && page.get(name).getAsBoolean() ? " " + name + "=\"true\"" : "";
    }

    private static String guid(EditionData e, String kind, int n) {
        return UUID.nameUUIDFromBytes((e.uuid + "|" + kind + "|" + n).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static JsonArray scaled(JsonArray values, double scale) {
        JsonArray out = new JsonArray();
        for (JsonElement v : values) out.add(Math.round(v.getAsDouble() * scale * 10) / 10.0);
        return out;
    }

    /**
     * A rows x cols grid in page coordinates: boxes in row-major order with their up/right/down/left
     * neighbour indexes and the word start/end flags; "blocks" lists the [row, col] cells that are
     * not part of any word.
     */
    private static JsonObject crossword(JsonObject spec, double scale) {
        String id = EditionData.str(spec, "id", "crossword");
        JsonArray area = spec.getAsJsonArray("area");
        double x = area.get(0).getAsDouble() * scale;
        double y = area.get(1).getAsDouble() * scale;
        double w = area.get(2).getAsDouble() * scale;
        double h = area.get(3).getAsDouble() * scale;
        int rows = spec.get("rows").getAsInt();
        int cols = spec.get("cols").getAsInt();
        boolean[][] active = new boolean[rows][cols];
        for (boolean[] row : active) java.util.Arrays.fill(row, true);
        if (spec.has("blocks")) {
            for (JsonElement b : spec.getAsJsonArray("blocks")) {
                active[b.getAsJsonArray().get(0).getAsInt()][b.getAsJsonArray().get(1).getAsInt()] = false;
            }
        }
        double bw = w / cols;
        double bh = h / rows;
        JsonArray boxes = new JsonArray();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                JsonObject box = new JsonObject();
                box.addProperty("id", id + "-r" + r + "c" + c);
                box.add("b", rect(x + c * bw, y + r * bh, x + (c + 1) * bw, y + (r + 1) * bh));
                box.addProperty("a", active[r][c]);
                JsonObject n = new JsonObject();
                List<String> flags = new ArrayList<>();
                if (active[r][c]) {
                    boolean up = r > 0 && active[r - 1][c];
                    boolean down = r < rows - 1 && active[r + 1][c];
                    boolean left = c > 0 && active[r][c - 1];
                    boolean right = c < cols - 1 && active[r][c + 1];
                    if (up) n.addProperty("u", (r - 1) * cols + c);
                    if (right) n.addProperty("r", r * cols + c + 1);
                    if (down) n.addProperty("d", (r + 1) * cols + c);
                    if (left) n.addProperty("l", r * cols + c - 1);
                    if (!left) flags.add("h_ws");
                    if (!right) flags.add("h_we");
                    if (!up) flags.add("v_ws");
                    if (!down) flags.add("v_we");
                }
                box.add("n", n);
                JsonArray f = new JsonArray();
                for (String flag : flags) f.add(flag);
                box.add("f", f);
                boxes.add(box);
            }
        }
        JsonObject crossword = new JsonObject();
        crossword.addProperty("id", id);
        crossword.add("bounds", rect(x, y, x + w, y + h));
        crossword.addProperty("coordinate_space", "page");
        crossword.add("boxes", boxes);
        return crossword;
    }

    private static JsonArray rect(double l, double t, double r, double b) {
        JsonArray a = new JsonArray();
        for (double v : new double[]{l, t, r, b}) a.add(Math.round(v * 10) / 10.0);
        return a;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- images

    /**
     * The cover as a one-colour JPEG: width x height (times dpr) for crop and stretch, the master
     * cover's aspect ratio fitted into that box for fit, the master size when no size is asked.
     */
    byte[] cover(String uuid, int width, int height, int dpr, String mode) throws IOException {
        EditionData e = EditionData.find(dataDir, uuid);
        if (e == null) return null;
        int scale = Math.max(1, dpr);
        int w = e.pageWidth;
        int h = e.pageHeight;
        if (width > 0 && height > 0) {
            w = Math.min(4096, width * scale);
            h = Math.min(4096, height * scale);
            if (mode == null || mode.toLowerCase(Locale.ROOT).equals("fit")) {
                double f = Math.min(w / (double) e.pageWidth, h / (double) e.pageHeight);
                w = Math.max(1, (int) Math.round(e.pageWidth * f));
                h = Math.max(1, (int) Math.round(e.pageHeight * f));
            }
        }
        return jpeg(w, h, Color.decode(e.coverColor));
    }

    static byte[] jpeg(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) throw new IOException("No JPEG writer");
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- tar

    /** A plain ustar archive: directory entries (null content) and files, in the given order. */
    static final class Tar {
        static byte[] write(Map<String, byte[]> entries) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                byte[] data = entry.getValue();
                boolean dir = data == null;
                byte[] header = new byte[512];
                put(header, 0, entry.getKey(), 100);
                put(header, 100, dir ? "0000755" : "0000644", 8);
                put(header, 108, "0000000", 8);
                put(header, 116, "0000000", 8);
                put(header, 124, String.format("%011o", dir ? 0 : data.length), 12);
                put(header, 136, String.format("%011o", 1764547200L), 12);
                java.util.Arrays.fill(header, 148, 156, (byte) ' ');
                header[156] = (byte) (dir ? '5' : '0');
                put(header, 257, "ustar", 6);
                put(header, 263, "00", 2);
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                put(header, 148, String.format("%06o", sum), 6);
                header[154] = 0;
                header[155] = ' ';
                out.write(header, 0, 512);
                if (!dir) {
                    out.write(data, 0, data.length);
                    int rest = (512 - data.length % 512) % 512;
                    out.write(new byte[rest], 0, rest);
                }
            }
            out.write(new byte[1024], 0, 1024);
            return out.toByteArray();
        }

        private static void put(byte[] header, int offset, String value, int max) {
            byte[] b = value.getBytes(StandardCharsets.US_ASCII);
            if (b.length > max) throw new IllegalArgumentException("tar field too long: " + value);
            System.arraycopy(b, 0, header, offset, b.length);
        }
    }
}
