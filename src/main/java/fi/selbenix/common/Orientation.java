package fi.selbenix.common;

/**
 * The orientation of a page or screen; INVALID when none applies. toInt/fromInt give the stored
 * form.
 */
public enum Orientation {
    /**
     * These ints are the stored form. Changing them makes fromInt misread values already stored.
     */
    PORTRAIT(0),
    LANDSCAPE(1),
    INVALID(-1);

    private final int mValue;

    Orientation(int value) {
        mValue = value;
    }

    public boolean isValid() { return this != INVALID; }

    /**
     * INVALID has no other orientation and maps to itself.
     */
    public Orientation getOtherOrientation() { return this == PORTRAIT ? LANDSCAPE : this == LANDSCAPE ? PORTRAIT : INVALID; }

    public int toInt() {
        return mValue;
    }

    public static Orientation fromInt(int value) {
        for (Orientation orientation : values()) {
            if (orientation.mValue == value) {
                return orientation;
            }
        }
        // Any unknown int, for example 5, gives INVALID instead of throwing.
        return INVALID;
    }
}
