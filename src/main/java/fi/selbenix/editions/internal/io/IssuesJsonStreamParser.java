/*
 * Streams a JSON list of remote issues with Gson's JsonReader and passes each accepted issue to
 * the subclass through onRemoteIssue. The input is either a bare array of issue objects or an
 * object whose issues member holds that array. parseIssue reads one issue object and hands the
 * nested cover, purchase-product and version objects to helper methods that fill the same
 * RemoteIssue. Unknown keys are skipped, so each helper leaves the reader just past its value. The
 * accepted and rejected counters are never reset, so they keep counting across calls to parse on
 * the same instance.
 */
package fi.selbenix.editions.internal.io;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.editions.internal.util.ParseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class IssuesJsonStreamParser {
    /**
     * Passed as the fallback to ParseUtils.optString when reading published_at.
     */
    public static final String NO_PUBLISHED_AT = "1970-01-01T00:00:00+00:00";

    private int mNumIssuesParsed;
    private int mNumIssuesFailed;
    /**
     * Combined with the cover result to decide whether an issue is kept.
     */
    private boolean mIssueParseOK;

    private boolean parseCover(JsonReader reader, RemoteIssue issue) throws IOException {
        String url = null;
        int width = 0;
        int height = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("url".equals(name)) {
                url = reader.nextString();
            } else if ("width".equals(name)) {
                width = reader.nextInt();
            } else if ("height".equals(name)) {
                height = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // Only the URL is required, and a missing width or height stays 0. Returning false makes
        // parseIssue reject the issue.
        if (url == null || url.isEmpty()) {
            Log.error("URL is missing. issue: " + issue);
            return false;
        }

        issue.coverImageUrl = url;
        issue.coverImageSize = new IntSize(width, height);
        return true;
    }

    private void parseIapProducts(JsonReader reader, RemoteIssue issue) throws IOException {
        final IapProducts iapProducts = new IapProducts();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("single_product_id".equals(name)) {
                // Product identifiers are lower-cased with a fixed locale, so the result does not
                // depend on the device language.
                iapProducts.singleProductIdentifier = reader.nextString().toLowerCase(Locale.US);
            } else if ("bundle_product".equals(name)) {
                iapProducts.bundleProduct = reader.nextString().toLowerCase(Locale.US);
            } else if ("play_purchases_description".equals(name)) {
                iapProducts.purchasesDescription = reader.nextString();
            } else if ("play_subscription_products".equals(name)) {
                iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
            } else if ("purchases_description".equals(name)) {
                // The play_ keys take priority in either order: the plain key fills a field only
                // if the play_ variant has not already set it, and a later play_ key overwrites
                // it.
                if (iapProducts.purchasesDescription == null) {
                    iapProducts.purchasesDescription = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else if ("subscription_products".equals(name)) {
                if (iapProducts.subscriptionProducts == null) {
                    iapProducts.subscriptionProducts = parseIapSubscriptionProducts(reader);
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        // The products object is attached even when none of its keys were recognised.
        issue.iapProducts = iapProducts;
        reader.endObject();
    }

    private static IapProducts.SubscriptionProduct[] parseIapSubscriptionProducts(JsonReader reader) throws IOException {
        List<IapProducts.SubscriptionProduct> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            final IapProducts.SubscriptionProduct subscriptionProduct = new IapProducts.SubscriptionProduct();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("kind".equals(name)) {
                    subscriptionProduct.kind = reader.nextString();
                } else if ("identifier".equals(name)) {
                    subscriptionProduct.identifier = reader.nextString().toLowerCase(Locale.US);
                } else if ("autorenewing".equals(name)) {
                    subscriptionProduct.autorenewing = reader.nextBoolean();
                } else if ("months".equals(name)) {
                    subscriptionProduct.months = reader.nextInt();
                } else if ("product_tags".equals(name)) {
                    reader.beginArray();
                    final List<String> tags = new ArrayList<>();
                    while (reader.hasNext()) {
                        tags.add(reader.nextString());
                    }
                    reader.endArray();
                    // The tags are copied into an array; an empty JSON array gives an empty array.
                    subscriptionProduct.productTags = tags.toArray(new String[tags.size()]);
                } else {
                    reader.skipValue();
                }
            }
            // Every element is kept, even one with no recognised keys.
            list.add(subscriptionProduct);
            reader.endObject();
        }
        reader.endArray();
        // Products are ordered by ascending months, so 12, 1, 6 becomes 1, 6, 12. The sort is
        // stable, so products with equal months keep their order.
        sortSubscriptionProducts(list);
        return list.toArray(new IapProducts.SubscriptionProduct[list.size()]);
    }

    private void parseIssue(JsonReader reader) throws IOException {
        reader.beginObject();

        boolean coverDataOK = false;
        // A new issue is created for each object; fields the JSON lacks keep their defaults.
        final RemoteIssue issue = new RemoteIssue();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("guid".equals(name)) {
                issue.guid = reader.nextString();
            } else if ("name".equals(name)) {
                issue.name = reader.nextString();
            } else if ("product_name".equals(name)) {
                issue.productName = reader.nextString();
            } else if ("product_tag".equals(name)) {
                issue.productTag = reader.nextString();
            } else if ("product".equals(name)) {
                issue.product = reader.nextString();
            } else if ("org".equals(name)) {
                issue.organizationTag = reader.nextString();
            } else if ("published_at".equals(name)) {
                issue.publishedAt = ParseUtils.optString(reader, NO_PUBLISHED_AT);
            } else if ("iap_products".equals(name)) {
                parseIapProducts(reader, issue);
            } else if ("master_cover".equals(name)) {
                coverDataOK = parseCover(reader, issue);
            } else if ("version_state".equals(name)) {
                parseVersionState(reader, issue);
            } else if ("description".equals(name)) {
                // A description that is not a string, such as null, is skipped instead of failing
                // the parse.
                if (reader.peek() == JsonToken.STRING) {
                    issue.description = reader.nextString();
                } else {
                    reader.skipValue();
                }
            } else if ("is_available_free".equals(name)) {
                issue.isAvailableFree = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }

        // An issue is delivered only if mIssueParseOK is still true and the cover parsed with a
        // URL; without master_cover, coverDataOK stays false.
        if (!mIssueParseOK || !coverDataOK) {
            mNumIssuesFailed++;
            Log.warn("issue is missing required data and is skipped, issue: " + issue + ", parsed: " + mNumIssuesParsed + ", failed: " + mNumIssuesFailed);
        } else {
            mNumIssuesParsed++;
            // The subclass receives the issue while the reader is still inside this issue object,
            // before its closing endObject.
            onRemoteIssue(reader, issue);
        }

        reader.endObject();
    }

    private void parseIssues(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // The flag is reset for each array element, so one issue's state cannot carry over to
            // the next.
            mIssueParseOK = true;
            parseIssue(reader);
        }
        reader.endArray();
    }

    private void parseRemoteIssues(JsonReader reader) throws IOException {
        final JsonToken token = reader.peek();
        // Keys other than issues in the wrapper object are skipped; if issues appears more than
        // once, each array is parsed.
        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                if ("issues".equals(reader.nextName())) {
                    parseIssues(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            parseIssues(reader);
        } else {
            // Any other top-level token, such as a string, is reported as a Gson syntax error.
            throw new JsonSyntaxException("expected begin object or begin array but was: " + token);
        }
    }

    private void parseVersionState(JsonReader reader, RemoteIssue issue) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("metadata_version".equals(name)) {
                issue.metadataVersion = reader.nextInt();
            } else if ("package_version".equals(name)) {
                issue.packageVersion = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private static void sortSubscriptionProducts(List<IapProducts.SubscriptionProduct> list) {
        Collections.sort(list, (lhs, rhs) -> Integer.compare(lhs.months, rhs.months));
    }

    public void parse(Reader reader) throws IOException {
        final JsonReader jsonReader = new JsonReader(reader);
        parseRemoteIssues(jsonReader);
        // Closing the JsonReader also closes the reader it wraps; this line is reached only when
        // parsing does not throw.
        jsonReader.close();
    }

    public void parse(InputStream stream) throws IOException {
        // Bytes are decoded with the platform default charset, since InputStreamReader is given no
        // charset.
        parse(new InputStreamReader(stream));
    }

    /**
     * Called once for each accepted issue, in document order, while parse runs.
     */
    public abstract void onRemoteIssue(JsonReader reader, RemoteIssue remoteIssue);
}
