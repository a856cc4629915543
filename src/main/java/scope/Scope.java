package scope;

/**
 * A named scope; ScopeConstants.NONE stands for "no scope" and is compared by identity.
 */
public class Scope {
    public static final class ScopeConstants {
        /**
         * Scope doesn't override equals, so another Scope named "none" is a different scope from
         * this one.
         */
        public static final Scope NONE = new Scope("none");

        private ScopeConstants() {
        }
    }

    private final String mName;

    public Scope(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Scope{" + mName + '}';
    }
}
