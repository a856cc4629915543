package fi.almenex.native_webview

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import unnamed.WebViewFactory

/**
 * The native_webview plugin: web views as a platform view, their events sent to Dart.
 */
class NativeWebviewPlugin : FlutterPlugin {

  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    // Each attach gives the shared manager an API bound to this engine's messenger.
    NativeWebViewEventManager.getInstance().setupEventApi(NativeWebViewFlutterApi(binding.binaryMessenger))
    // The id must match the viewType used by the Dart side.
    binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, WebViewFactory())
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Dropping the manager also drops its API, so no event reaches the detached engine.
    NativeWebViewEventManager.destroyInstance()
  }

  companion object {
    const val VIEW_TYPE = "native-webview"
  }
}
