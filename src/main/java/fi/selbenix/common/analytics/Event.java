package fi.selbenix.common.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event: a name, the activity it happened in (if any) and its attributes. The
 * attributes stay null until the first one is set.
 */
public class Event {
    private final String mName;
    private final Activity mActivity;
    /**
     * Stays null, not empty, until a non-null value is set, so callers of getAttributes must
     * handle null.
     */
    private Map<String, Object> mAttributes;

    private Event(String name, Activity activity) {
        mName = name;
        mActivity = activity;
    }

    public static Event create(String name) {
        return new Event(name, null);
    }

    public static Event create(String name, Activity activity) {
        return new Event(name, activity);
    }

    public String getName() {
        return mName;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Returns the event's own map, so changes made through it change the event.
     */
    public Map<String, Object> getAttributes() {
        return mAttributes;
    }

    /**
     * A null value sets no attribute.
     */
    public void setAttribute(String key, Object value) {
        // A null value also leaves any earlier value for that key in place.
        if (value == null) {
            return;
        }
        if (mAttributes == null) {
            mAttributes = new HashMap<>();
        }
        mAttributes.put(key, value);
    }

    /**
     * Returns this for chaining, for example Event.create("x").withAttribute("a", 1).
     */
    public Event withAttribute(String key, Object value) {
        setAttribute(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "Event{name='" + mName + "', attributes=" + mAttributes + '}';
    }
}
