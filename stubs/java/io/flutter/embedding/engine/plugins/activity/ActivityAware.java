// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.activity.ActivityAware:
// the engine tells a plugin when the host activity attaches, is recreated and goes away. Own code
// written from the project's callers.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
