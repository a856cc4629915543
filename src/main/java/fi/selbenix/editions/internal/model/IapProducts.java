/*
 * Gson-bound model of a product's in-app purchase options, read from the snake_case JSON keys
 * named in the annotations. It holds subscription groups that list product ids, subscription
 * products with their renewal terms and tags, and single, bundle and description strings. Keys
 * missing from the JSON leave a field null, false or zero.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts
{
    /**
     * A group holds only product id strings and does not nest the products themselves.
     */
    public static class SubscriptionGroup
    {
        @SerializedName( "product_ids" )
        public String[] productIds;
    }

    public static class SubscriptionProduct
    {
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName( "product_tags" )
        public String[] productTags;

        @Override
        public String toString()
        {
            // Arrays.toString prints the tags one by one, and prints null when the array is
            // absent.
            return "SubscriptionProducts{" +
                "kind='" + kind + '\'' +
                ", identifier='" + identifier + '\'' +
                ", autorenewing=" + autorenewing +
                ", months=" + months +
                ", productTags=" + Arrays.toString( productTags ) +
                '}';
        }
    }
    @SerializedName( "subscription_groups" )
    public SubscriptionGroup[] subscriptionGroups;
    @SerializedName( "subscription_products" )
    public SubscriptionProduct[] subscriptionProducts;

    @SerializedName( "single_product_id" )
    public String singleProductIdentifier;
    @SerializedName( "bundle_product" )
    public String bundleProduct;

    @SerializedName( "purchases_description" )
    public String purchasesDescription;

    @Override
    public String toString()
    {
        // Prints only the single-product and bundle strings; the two arrays and the description
        // are not included.
        return "IapProducts {" +
            "singleProductIdentifier=" + singleProductIdentifier +
            ", bundleProduct='" + bundleProduct + '\'' +
            '}';
    }
}
