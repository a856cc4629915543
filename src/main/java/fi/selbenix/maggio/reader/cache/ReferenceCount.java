package fi.selbenix.maggio.reader.cache;

/**
 * A thread-safe reference count around an object. It starts at one; when release brings it to
 * zero the listener is told that the object is free.
 */
public class ReferenceCount<T> {
    public interface ReferenceCountListener<T> {
        void onFree(ReferenceCount<T> ref, T object);
    }

    private final T mObject;
    private final ReferenceCountListener<T> mListener;
    /**
     * The creator holds the first reference without calling retain.
     */
    private int mCount = 1;

    public ReferenceCount(T object, ReferenceCountListener<T> listener) {
        mObject = object;
        mListener = listener;
    }

    public T getObject() {
        return mObject;
    }

    public synchronized void retain() {
        mCount++;
    }

    public void release() {
        boolean freed;
        synchronized (this) {
            mCount--;
            freed = mCount == 0;
        }
        // Only the release that reaches exactly zero calls the listener. The call is made outside
        // the lock, so the listener does not run while holding this monitor.
        if (freed && mListener != null) {
            mListener.onFree(this, mObject);
        }
    }
}
