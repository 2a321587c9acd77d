// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewRegistry: the factories by view
// type.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** False when viewTypeId already has a factory, which then stays. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
