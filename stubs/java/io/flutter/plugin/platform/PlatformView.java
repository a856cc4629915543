// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformView: an Android view
// that Flutter embeds in its widget tree. Own code written from the project's callers.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    /** Called once when Flutter no longer shows the view; the view must not be used afterwards. */
    void dispose();

    default void onFlutterViewAttached(View flutterView) {
    }

    default void onFlutterViewDetached() {
    }

    default void onInputConnectionLocked() {
    }

    default void onInputConnectionUnlocked() {
    }
}
