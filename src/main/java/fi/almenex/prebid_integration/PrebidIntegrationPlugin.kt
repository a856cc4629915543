/*
 * Flutter plugin entry that wires up the native side. On engine attach it stores the messenger and
 * registers the "prebid-ad" view factory. On activity attach it gives the shared
 * PrebidEventManager a PrebidFlutterApi and sets up PrebidApi with an activity-backed
 * implementation. On engine detach it passes a null api to PrebidApi.setUp and drops the manager.
 */
package fi.almenex.prebid_integration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PrebidIntegrationPlugin: FlutterPlugin, ActivityAware {
  private lateinit var binaryMessenger : BinaryMessenger

  /**
   * Reads binaryMessenger, so onAttachedToEngine must have run first; the lateinit field throws if
   * it is still unset.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val eventApi = PrebidFlutterApi(binaryMessenger)
    PrebidEventManager.getInstance().setupEventApi(eventApi)
    PrebidApi.setUp(
      binaryMessenger = binaryMessenger,
      api = PrebidApiImpl(binding.getActivity()))
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    binaryMessenger = flutterPluginBinding.binaryMessenger
    flutterPluginBinding.platformViewRegistry.registerViewFactory("prebid-ad", PrebidFactory())
  }

  override fun onDetachedFromActivity() {
    // Not needed
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Not needed
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Not needed
  }

  /**
   * Called when the plugin is detached from the Flutter engine.
   * This is where we clean up any resources used by the plugin.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    PrebidApi.setUp(binaryMessenger = binding.binaryMessenger, api = null)
    // The next getInstance call builds a fresh manager with no event API and initialized false, so
    // initSdk runs the full setup again.
    PrebidEventManager.destroyInstance()
  }
}
