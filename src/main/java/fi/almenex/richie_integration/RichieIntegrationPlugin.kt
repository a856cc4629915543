package fi.almenex.richie_integration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * The richie_integration plugin: Dart's session calls go to [RichieIntegrationSessionMessageHandler],
 * and the session manager's events go back through [RichieIntegrationEventApi].
 */
class RichieIntegrationPlugin : FlutterPlugin, ActivityAware {

  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    // The handler gets the application context, not an activity, so activity changes don't replace
    // it.
    RichieIntegrationSessionApi.setUp(
      binding.binaryMessenger,
      RichieIntegrationSessionMessageHandler(binding.applicationContext)
    )
    // Events go back through an API bound to this engine's messenger.
    RichieSessionManager.getInstance().setupEventApi(RichieIntegrationEventApi(binding.binaryMessenger))
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // A null api removes every channel handler of the session API.
    RichieIntegrationSessionApi.setUp(binding.binaryMessenger, null)
    // The next getInstance builds a fresh session manager.
    RichieSessionManager.destroyInstance()
  }

  // The activity is what openEdition presents from, and its lifetime bounds the background
  // tracking of events.
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    RichieSessionManager.getInstance().onActivityCreated(binding.activity)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // A configuration change counts as a destroy, followed by a create on reattach.
    RichieSessionManager.getInstance().onActivityDestroyed()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    RichieSessionManager.getInstance().onActivityCreated(binding.activity)
  }

  override fun onDetachedFromActivity() {
    RichieSessionManager.getInstance().onActivityDestroyed()
  }
}
