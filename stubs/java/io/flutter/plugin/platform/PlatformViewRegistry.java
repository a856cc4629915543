// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistry: where
// plugins register their view factories by view type. Own code written from the project's callers.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    /** Returns false when a factory is already registered for viewTypeId. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
