/*
 * Registers ImageCache instances under int ids in a SparseArray; two ids, for thumbnails and
 * full-size images, are defined. Each id must be set up once with setUpCache before getCache,
 * which throws for an unknown id. clearAllCaches empties every registered cache but leaves it
 * registered.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

public class ImageCacheManager {
    public static final int CACHE_ID_FULLSIZE = 2;
    public static final int CACHE_ID_THUMBNAILS = 1;
    private SparseArray<ImageCache> mCaches;

    public ImageCacheManager(int numCaches) {
        this.mCaches = new SparseArray<>(numCaches);
    }

    public void clearAllCaches() {
        int total = this.mCaches.size();
        for (int i = 0; i < total; i++) {
            // keyAt walks the stored ids in index order, so the ids need not be contiguous.
            this.mCaches.get(this.mCaches.keyAt(i)).clearCache();
        }
    }

    public ImageCache getCache(int id) {
        ImageCache ret = this.mCaches.get(id);
        if (ret != null) {
            return ret;
        }
        throw new IllegalArgumentException("no such cache: " + id);
    }

    public void setUpCache(int id, float memCacheSizePercent) {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams();
        // Throws for a fraction outside 0.01 to 0.8, before anything is registered.
        params.setMemCacheSizePercent(memCacheSizePercent);
        setUpCache(id, new ImageCache(params));
    }

    public void setUpCache(int id, ImageCache obj) {
        // Registering an id twice throws, and the first cache stays in place.
        if (this.mCaches.get(id) != null) {
            throw new IllegalStateException("cache already exists: " + id);
        }
        this.mCaches.put(id, obj);
    }
}
