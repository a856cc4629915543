package fi.selbenix.common;

/**
 * A value holder that a callee can change for its caller.
 */
public class Mutable<T> {
    /**
     * This holder has no synchronization, so a value set on one thread is not guaranteed visible
     * on another.
     */
    private T mValue;

    public Mutable(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
