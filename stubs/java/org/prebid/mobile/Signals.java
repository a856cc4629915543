// Stand-in for the Prebid Mobile SDK's Signals: Api is a creative API that a banner supports, by
// its OpenRTB number. Own code written from the project's callers.
package org.prebid.mobile;

public final class Signals {

    private Signals() {
    }

    public static final class Api {
        /** MRAID 1. */
        public static final Api MRAID_1 = new Api(3);
        /** MRAID 2. */
        public static final Api MRAID_2 = new Api(5);
        /** MRAID 3. */
        public static final Api MRAID_3 = new Api(6);
        /** Open Measurement. */
        public static final Api OMID_1 = new Api(7);

        private final int value;

        private Api(int value) {
            this.value = value;
        }
    }
}
