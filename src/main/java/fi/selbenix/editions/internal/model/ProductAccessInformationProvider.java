package fi.selbenix.editions.internal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.utils.AndroidVersionUtils;

/**
 * Process-wide single holder of product access data, kept as JSON in legacy SharedPreferences and
 * cached as a parsed object. configure must run before any getter or setter, since they all use
 * mPreferences. Each setter writes the store, then updates or clears the cache under the instance
 * lock, then posts a callback to the main thread. The getter parses lazily on the first read after
 * the cache is cleared.
 */
public enum ProductAccessInformationProvider
{
    INSTANCE;

    private static final String KEY_PREFIX = "fi.selbenix.editions.internal.model.ProductAccessInformationProvider.";
    private static final String KEY_PRODUCT_ACCESS = KEY_PREFIX + "PRODUCT_ACCESS";

    public interface UpdateListener
    {
        void onProductAccessUpdated();
    }

    private SharedPreferences mPreferences;
    private ProductAccessInformation mProductAccessInformation;
    private UpdateListener mUpdateListener;

    /**
     * Only the first call has any effect; later calls keep the preferences taken from the first
     * context.
     */
    public void configure( final Context context )
    {
        if ( mPreferences == null )
        {
            mPreferences = AndroidVersionUtils.legacyPreferences( context );
        }
    }

    public ProductAccessInformation getProductAccessInformation()
    {
        synchronized ( this )
        {
            // If parsing throws, nothing is cached, so the next call reads and parses the stored
            // string again.
            if ( mProductAccessInformation == null )
            {
                final String json = mPreferences.getString( KEY_PRODUCT_ACCESS, null );
                if ( json == null )
                {
                    // When nothing is stored, callers get null rather than an empty object.
                    return null;
                }

                mProductAccessInformation = new ProductAccessInformation( json );
            }
            return mProductAccessInformation;
        }
    }

    /**
     * The string is stored without any check, so a malformed value only shows up as an exception
     * from the next getProductAccessInformation. Clearing the cache instead of parsing here leaves
     * the parsing to the first reader.
     */
    public void setProductAccessInformation( final String json )
    {
        if ( json != null )
        {
            mPreferences.edit().putString( KEY_PRODUCT_ACCESS, json ).apply();
        }
        else
        {
            mPreferences.edit().remove( KEY_PRODUCT_ACCESS ).apply();
        }
        synchronized ( this )
        {
            mProductAccessInformation = null;
        }

        postUpdate();
    }

    /**
     * Stores the object's own serialization and caches this same instance, so the next read skips
     * parsing.
     */
    public void setProductAccessInformation( final ProductAccessInformation productAccessInformation )
    {
        final String json = productAccessInformation.getJsonRepresentation();
        mPreferences.edit().putString( KEY_PRODUCT_ACCESS, json ).apply();
        synchronized ( this )
        {
            mProductAccessInformation = productAccessInformation;
        }

        postUpdate();
    }

    /**
     * The listener is read when the posted task runs on the main thread, not when it is posted, so
     * a listener set or cleared in between is the one that gets the call.
     */
    private void postUpdate()
    {
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                if ( mUpdateListener != null )
                {
                    mUpdateListener.onProductAccessUpdated();
                }
            }
        } );
    }

    /**
     * Holds one listener at a time: a new one replaces the old one, and null stops notifications.
     */
    public void setUpdateListener( final UpdateListener listener )
    {
        mUpdateListener = listener;
    }
}
