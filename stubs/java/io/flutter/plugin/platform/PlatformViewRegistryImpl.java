// Stand-in for the Flutter engine's platform view registry: keeps the factories that plugins
// register, so that a host program can create a view by type the way the engine does when Dart
// asks for one (creation arguments encoded by Dart, decoded with the factory's codec). Own code
// written from the project's callers.
package io.flutter.plugin.platform;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistryImpl implements PlatformViewRegistry {

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    @Override
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public synchronized PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }

    /** Creates the view of the registered type; encodedArgs may be null when Dart sends no arguments. */
    public PlatformView createView(Context context, String viewTypeId, int viewId, ByteBuffer encodedArgs) {
        PlatformViewFactory factory = getFactory(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type '" + viewTypeId + "'");
        }
        Object args = encodedArgs == null ? null : factory.getCreateArgsCodec().decodeMessage(encodedArgs);
        return factory.create(context, viewId, args);
    }
}
