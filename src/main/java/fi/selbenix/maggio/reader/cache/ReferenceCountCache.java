/*
 * Keeps string-keyed values in an LruCache, each wrapped in a ReferenceCount handle; put and get
 * retain the handle they return. When the LRU drops an entry, by eviction, replacement or
 * evictAll, the handle moves into mRetainedObjects and the cache releases its own hold. A
 * FreeListener then reports the final free back to onFree, which removes the handle from that set
 * and calls the entryFreed hook. Subclasses override sizeOf to weigh entries and entryFreed to
 * clean up, and the public methods synchronize on the cache instance.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.LruCache;

import fi.selbenix.common.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceCountCache<T> {
    private final LruCache<String, ReferenceCount<T>> mCache;
    /**
     * Keeps handles that have left the LRU but may still be in use, so they stay reachable until
     * freed.
     */
    private final Set<ReferenceCount<T>> mRetainedObjects = Collections.synchronizedSet(new HashSet());

    // Forwards the release of a reference back to this cache
    class FreeListener implements ReferenceCount.ReferenceCountListener<T> {
        FreeListener() {
        }

        @Override
        public void onFree(ReferenceCount<T> ref, T object) {
            ReferenceCountCache.this.onFree(ref, object);
        }
    }

    // Keeps evicted entries retained until their last reference is released
    class RetainingLruCache extends LruCache<String, ReferenceCount<T>> {
        RetainingLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public void entryRemoved(boolean evicted, String key, ReferenceCount<T> oldValue, ReferenceCount<T> newValue) {
            // The handle enters the retained set before release. If that release triggers onFree,
            // the removal there then finds it.
            synchronized (ReferenceCountCache.this) {
                ReferenceCountCache.this.mRetainedObjects.add(oldValue);
                oldValue.release();
            }
        }

        @Override
        public int sizeOf(String key, ReferenceCount<T> object) {
            // Sends weighing to the outer sizeOf, so subclasses only override that method.
            return ReferenceCountCache.this.sizeOf(key, object);
        }
    }

    public ReferenceCountCache(int maxSize) {
        this.mCache = new RetainingLruCache(maxSize);
    }

    private void onFree(ReferenceCount<T> ref, T object) {
        synchronized (this) {
            // Runs under the same lock as entryRemoved and put, so set changes and the hook never
            // interleave with them.
            this.mRetainedObjects.remove(ref);
            entryFreed(object);
            Log.verbose("Retained objects after free: " + this.mRetainedObjects.size());
        }
    }

    public final void evictAll() {
        synchronized (this) {
            // Each entry removed here goes through entryRemoved into the retained set, and the
            // clear that follows then empties that set as well.
            this.mCache.evictAll();
            this.mRetainedObjects.clear();
        }
    }

    /**
     * Does nothing by default and is called with the lock held.
     */
    public void entryFreed(T oldValue) {
    }

    public final ReferenceCount<T> get(String key) {
        ReferenceCount<T> result;
        synchronized (this) {
            // Lookup and retain happen under one lock, so no put or evictAll through this cache
            // can run between them.
            result = this.mCache.get(key);
            if (result != null) {
                result.retain();
            }
        }
        return result;
    }

    public final synchronized int hitCount() {
        return this.mCache.hitCount();
    }

    public final synchronized int maxSize() {
        return this.mCache.maxSize();
    }

    public final synchronized int missCount() {
        return this.mCache.missCount();
    }

    public final ReferenceCount<T> put(String key, T value) {
        ReferenceCount<T> result;
        synchronized (this) {
            // Each stored handle gets its own listener that routes its free back to this cache.
            result = new ReferenceCount(value, new FreeListener());
            result.retain();
            this.mCache.put(key, result);
        }
        return result;
    }

    public final synchronized int size() {
        return this.mCache.size();
    }

    public final synchronized Map<String, ReferenceCount<T>> snapshot() {
        return this.mCache.snapshot();
    }

    /**
     * The default weight of 1 makes maxSize an entry count.
     */
    public int sizeOf(String key, ReferenceCount<T> object) {
        return 1;
    }
}
