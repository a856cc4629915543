/*
 * Holds one boolean without synchronization, so that a lambda can set a flag which its enclosing
 * method then reads.
 */
package fi.selbenix.common;

/**
 * A boolean that lambdas can change.
 */
public class MutableBoolean {
    private boolean mValue;

    public MutableBoolean(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }
}
