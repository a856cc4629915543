/*
 * Issue record as received from a server, filled by Gson from the snake_case keys in the
 * annotations. It also carries cover image, variant and version fields that have no annotation.
 * Variant groups the name, archive, metadata and source fields of one variant of the issue, and
 * its copy constructor duplicates all of them. getUuid turns the string guid into a UUID.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

public class RemoteIssue
{
    public int id;
    public String guid;
    public String name;
    /**
     * Timestamps are kept as raw strings; nothing here parses them.
     */
    @SerializedName( "created_at" )
    public String createdAt;
    @SerializedName( "updated_at" )
    public String updatedAt;
    @SerializedName( "product_name" )
    public String productName;
    @SerializedName( "product_tag" )
    public String productTag;
    @SerializedName( "org" )
    public String organizationTag;
    @SerializedName( "product" )
    public String product;
    /**
     * isPublished and isAvailableFree stay false when their keys are missing.
     */
    @SerializedName( "published" )
    public boolean isPublished;
    @SerializedName( "is_available_free" )
    public boolean isAvailableFree;
    @SerializedName( "published_at" )
    public String publishedAt;
    @SerializedName( "iap_products" )
    public IapProducts iapProducts;
    @SerializedName( "description" )
    public String description;

    public String coverImageUrl;
    public IntSize coverImageSize;

    public int metadataVersion;
    public int packageVersion;

    @Override
    public String toString()
    {
        // Prints the nested IapProducts and Variant through their own toString, or the literal
        // null when either one is absent.
        return "RemoteIssue{" +
            "id=" + id +
            ", guid='" + guid + '\'' +
            ", name='" + name + '\'' +
            ", createdAt='" + createdAt + '\'' +
            ", updatedAt='" + updatedAt + '\'' +
            ", productName='" + productName + '\'' +
            ", productTag='" + productTag + '\'' +
            ", isPublished=" + isPublished +
            ", publishedAt='" + publishedAt + '\'' +
            ", iapProducts=" + iapProducts +
            ", description='" + description + '\'' +
            ", coverImageUrl='" + coverImageUrl + '\'' +
            ", coverImageSize='" + coverImageSize + '\'' +
            ", variant=" + variant +
            ", metadataVersion=" + metadataVersion +
            ", packageVersion=" + packageVersion +
            '}';
    }

    public static class Variant
    {
        public String name;
        public String iv;
        public String key;
        public long archiveSize;
        public String archiveUrl;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;

        public String sourceHash;
        public long sourceSize;

        @Override
        public String toString()
        {
            return "Variant{" +
                "name='" + name + '\'' +
                ", archiveSize=" + archiveSize +
                ", archiveUrl='" + archiveUrl + '\'' +
                ", iv='" + iv + '\'' +
                ", key='" + key + '\'' +
                ", sourceIv='" + sourceIv + '\'' +
                ", metadataSize=" + metadataSize +
                ", metadataUrl='" + metadataUrl + '\'' +
                ", sourceHash='" + sourceHash + '\'' +
                ", sourceSize=" + sourceSize +
                '}';
        }

        /**
         * Declaring the copy constructor removes the implicit no-argument one, so this constructor
         * brings it back.
         */
        public Variant() {}

        /**
         * Copies all ten fields one by one; the strings become shared references, and no field is
         * left at its default.
         */
        public Variant( Variant other )
        {
            name = other.name;
            archiveSize = other.archiveSize;
            archiveUrl = other.archiveUrl;

            iv = other.iv;
            key = other.key;
            sourceIv = other.sourceIv;

            metadataSize = other.metadataSize;
            metadataUrl = other.metadataUrl;

            sourceHash = other.sourceHash;
            sourceSize = other.sourceSize;
        }
    }

    /**
     * An ordinary instance field even though it is declared after the nested class; it is null
     * until set or parsed from a variant key.
     */
    public Variant variant;

    /**
     * UUID.fromString throws IllegalArgumentException when guid is not in the 8-4-4-4-12 hex form
     * and fails on a null guid, so call this only once guid is set.
     */
    public UUID getUuid()
    {
        return UUID.fromString( guid );
    }
}
