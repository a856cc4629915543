/*
 * Parses a list of access entries keyed by product tag, from JSON or from a ready array, checks it
 * and looks entries up by tag. Both constructors end in validate, so a built instance has a
 * non-null array whose entries all carry a non-empty tag. getJsonRepresentation writes the list
 * back under the same product_access key, so the provider can store it and parse it again later.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class ProductAccessInformation
{
    public static final String KEY_PRODUCT_ACCESS = "product_access";

    private final ProductAccess mProductAccess;

    /**
     * Builds a fresh default Gson on each call, so parsing and writing use the same field-to-key
     * mapping.
     */
    private static Gson gson()
    {
        return new GsonBuilder().create();
    }

    public ProductAccessInformation( final String json )
    {
        final Gson gson = gson();
        mProductAccess = gson.fromJson( json, ProductAccess.class );
        validate();
    }

    /**
     * An empty array passes. A missing key, or any entry with a null or empty tag, throws
     * IllegalStateException, so the constructor fails instead of returning a partial object.
     */
    private void validate()
    {
        if ( mProductAccess.productAccessDescriptions == null )
        {
            throw new IllegalStateException( "No product access information" );
        }

        for ( Description description : mProductAccess.productAccessDescriptions )
        {
            if ( description.productTag == null || description.productTag.length() == 0 )
            {
                throw new IllegalStateException( "Description is missing a product tag" );
            }
        }
    }

    /**
     * Scans the array in order and returns the first entry whose tag matches, so with duplicate
     * tags the earlier entry wins; returns null when none matches. productTag must not be null,
     * since equals is called on it.
     */
    public Description getDescription( final String productTag )
    {
        for ( Description description : mProductAccess.productAccessDescriptions )
        {
            if ( productTag.equals( description.productTag ) )
            {
                return description;
            }
        }
        return null;
    }

    public String getJsonRepresentation()
    {
        return gson().toJson( mProductAccess );
    }

    /**
     * Stores the given array itself and applies the same checks as the JSON constructor.
     */
    public ProductAccessInformation( final Description[] productAccessDescriptions )
    {
        mProductAccess = new ProductAccess();
        mProductAccess.productAccessDescriptions = productAccessDescriptions;
        validate();
    }

    public static class Description
    {
        @SerializedName( "product_tag" )
        public String productTag;
        public boolean access;
        public String message;
        @SerializedName( "action_title" )
        public String actionTitle;
        @SerializedName( "action_url" )
        public String actionUrl;
    }

    public static class ProductAccess
    {
        @SerializedName( KEY_PRODUCT_ACCESS )
        Description[] productAccessDescriptions;

        /**
         * Gson fills instances reflectively, so the private constructor does not stop parsing.
         */
        private ProductAccess() {}
    }
}
