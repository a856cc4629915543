/*
 * Holds decoded TiledBitmaps in a string-keyed ReferenceCountCache and weighs each entry by the
 * bitmap's own sizeOf against a budget from ImageCacheParams. Adding a bitmap and a successful
 * lookup each return a retained ReferenceCount handle, which the caller later releases. A lazily
 * created Stats object counts decodes, reuses and cache hits per width-by-height bucket;
 * BitmapUtils logs into it on each decode. dumpToString combines those buckets with the LRU's hit,
 * miss and size figures.
 */
package fi.selbenix.maggio.reader.cache;

import fi.selbenix.maggio.reader.rendering.TiledBitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageCache {
    /**
     * 5 * 1024 * 1024, the budget used when setMemCacheSizePercent is never called.
     */
    private static final int DEFAULT_CACHE_SIZE = 5242880;
    public static final boolean LOG_STATS = true;
    private final ReferenceCountCache<TiledBitmap> mMemoryCache;
    private final ImageCacheParams mCacheParams;
    private Stats mStats;

    public static class ImageCacheParams {
        public int memCacheSize = ImageCache.DEFAULT_CACHE_SIZE;

        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            // The budget is a fraction of the VM heap limit. For example, a 256 MiB limit at 0.1
            // gives 26,843,546.
            this.memCacheSize = Math.round(((float) Runtime.getRuntime().maxMemory()) * percent);
        }
    }

    public class Stats {
        private final StringBuilder mBuilder = new StringBuilder();
        /**
         * Keys are built as "<width>x<height>", for example "640x480".
         */
        private final HashMap<String, StatsEntry> mStatsMap = new HashMap();

        public class StatsEntry {
            public long numCacheHit;
            public long numDecoded;
            public long numReuseFound;
            public long numReused;
        }

        /**
         * Sizes are divided by 1024, and the percentage is truncated by the int cast. numReused is
         * printed as the try count and numReuseFound as the actual count.
         */
        public String dumpToString() {
            StringBuilder acc = new StringBuilder();
            acc.append("Stats");
            acc.append(", memory hits/misses: ");
            acc.append(ImageCache.this.mMemoryCache.hitCount());
            acc.append("/");
            acc.append(ImageCache.this.mMemoryCache.missCount());
            acc.append(", memory alloc/max/%: ");
            acc.append(((float) ImageCache.this.mMemoryCache.size()) / 1024.0f);
            acc.append("/");
            acc.append(((float) ImageCache.this.mMemoryCache.maxSize()) / 1024.0f);
            acc.append("/");
            acc.append((int) ((((float) ImageCache.this.mMemoryCache.size()) / ((float) ImageCache.this.mMemoryCache.maxSize())) * 100.0f));
            for (Map.Entry<String, StatsEntry> pair : this.mStatsMap.entrySet()) {
                StatsEntry stats = pair.getValue();
                acc.append(", {");
                acc.append(pair.getKey());
                acc.append(", decoded: ");
                acc.append(stats.numDecoded);
                acc.append(", reuse try/actual: ");
                acc.append(stats.numReused);
                acc.append("/");
                acc.append(stats.numReuseFound);
                acc.append("}");
            }
            return acc.toString();
        }

        /**
         * Reuses one builder to form the key. A size seen for the first time gets a zeroed entry,
         * so every lookup adds a bucket.
         */
        public StatsEntry get(int width, int height) {
            this.mBuilder.setLength(0);
            String key = this.mBuilder.append(width).append('x').append(height).toString();
            StatsEntry result = this.mStatsMap.get(key);
            if (result == null) {
                result = new StatsEntry();
                this.mStatsMap.put(key, result);
            }
            return result;
        }

        /**
         * Each flag may be null. Only Boolean.TRUE increments its counter; null and FALSE leave it
         * unchanged.
         */
        public void log(int width, int height, Boolean decoded, Boolean reused, Boolean cacheHit, Boolean reuseFound) {
            StatsEntry stats = get(width, height);
            if (Boolean.TRUE.equals(decoded)) {
                stats.numDecoded = 1 + stats.numDecoded;
            }
            if (Boolean.TRUE.equals(reused)) {
                stats.numReused = 1 + stats.numReused;
            }
            if (Boolean.TRUE.equals(cacheHit)) {
                stats.numCacheHit = 1 + stats.numCacheHit;
            }
            if (Boolean.TRUE.equals(reuseFound)) {
                stats.numReuseFound = 1 + stats.numReuseFound;
            }
        }
    }

    public ImageCache(ImageCacheParams cacheParams) {
        this.mCacheParams = cacheParams;
        // Overrides the default weight of 1 per entry, so memCacheSize limits the total of the
        // TiledBitmap sizeOf values.
        this.mMemoryCache = new ReferenceCountCache<TiledBitmap>(cacheParams.memCacheSize) {
            public int sizeOf(String key, ReferenceCount<TiledBitmap> bitmap) {
                return bitmap.getObject().sizeOf();
            }
        };
    }

    /**
     * A null key or bitmap is ignored and yields null. Otherwise the returned handle is retained
     * for the caller, and any bitmap already stored under the key is pushed out of the LRU.
     */
    public ReferenceCount<TiledBitmap> addBitmapToCache(String data, TiledBitmap bitmap) {
        if (data == null || bitmap == null) {
            return null;
        }
        return this.mMemoryCache.put(data, bitmap);
    }

    public void clearCache() {
        // Removes every entry and also forgets entries that were already evicted but still
        // referenced.
        this.mMemoryCache.evictAll();
    }

    public String dumpToString() {
        StringBuilder acc = new StringBuilder();
        acc.append("ImageCache");
        acc.append('@');
        // super.hashCode is Object's identity hash, so two caches print differently.
        acc.append(Integer.toHexString(super.hashCode()));
        acc.append("{ mMemoryCache.size: ");
        acc.append(this.mMemoryCache.size());
        acc.append("}");
        return acc.toString();
    }

    /**
     * On a hit the handle is retained before it is returned. A miss returns null and adds to the
     * LRU miss count.
     */
    public ReferenceCount<TiledBitmap> getBitmapFromMemCache(String data) {
        return this.mMemoryCache.get(data);
    }

    /**
     * Created on first use, so a cache that is never logged to never allocates Stats.
     */
    public Stats getStats() {
        if (this.mStats == null) {
            this.mStats = new Stats();
        }
        return this.mStats;
    }

    public String toString() {
        StringBuilder acc = new StringBuilder();
        acc.append("ImageCache");
        acc.append('@');
        acc.append(Integer.toHexString(super.hashCode()));
        acc.append("{ mMemoryCache.size: ");
        acc.append(this.mMemoryCache.size());
        acc.append("}");
        return acc.toString();
    }
}
