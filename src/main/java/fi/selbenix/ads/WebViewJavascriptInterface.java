package fi.selbenix.ads;

/**
 * The object a web view exposes to page scripts. Implementations annotate their
 * messageReceived with android.webkit.JavascriptInterface, since the WebView only exposes
 * annotated methods of the runtime class.
 */
abstract class WebViewJavascriptInterface {
    /**
     * The WebView calls this on its own background thread, not on the main thread.
     */
    public abstract void messageReceived(String command, String key, String callback);
}
