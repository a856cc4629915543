package fi.almenex.native_webview

/**
 * Singleton that sends the web views' events to Flutter through [NativeWebViewFlutterApi].
 */
class NativeWebViewEventManager private constructor() {
    /**
     * The Flutter API used to communicate events from native to Dart.
     */
    private var _eventApi: NativeWebViewFlutterApi? = null

    /**
     * Replaces any earlier API; called on every engine attach.
     */
    fun setupEventApi(eventApi: NativeWebViewFlutterApi) {
        _eventApi = eventApi
    }

    /**
     * Sends a player status change to Flutter. Events are dropped until setupEventApi runs, and
     * the delivery result is ignored.
     */
    fun webviewEvent(event: WebviewEvent) {
        // The empty callback drops failures, including the channel error raised when Dart has no
        // handler.
        _eventApi?.webviewEvent(event) { }
    }

    /**
     * Sends the content height of a web view to Flutter.
     */
    fun contentHeightChanged(event: HeightEvent) {
        _eventApi?.contentHeightChanged(event) { }
    }

    companion object {
        private var instance: NativeWebViewEventManager? = null

        @Synchronized
        fun createInstance() {
            // Always replaces the current instance, which drops its event API.
            instance = NativeWebViewEventManager()
        }

        /**
         * Returns the singleton instance, creating it if necessary.
         */
        @Synchronized
        fun getInstance(): NativeWebViewEventManager {
            if (instance == null) {
                createInstance()
            }

            // Not null here, because the lock keeps destroyInstance out between the check and the
            // return.
            return instance!!
        }

        /**
         * Destroys the singleton instance. Should be called on plugin detachment.
         */
        @Synchronized
        fun destroyInstance() {
            // The next getInstance builds a fresh manager with no event API, so events are dropped
            // until setupEventApi runs again.
            instance = null
        }
    }
}
