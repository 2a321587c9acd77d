// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: owns the registry
// and creates / disposes platform views when the Dart side asks (here: the runner, through
// createView and disposeView).
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewsController {
    private final Context context;
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new ConcurrentHashMap<>();

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Builds view viewId of viewType with the registered factory; args as Dart's creationParams. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = registry.getFactory(viewType);
        if (factory == null) throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        if (views.containsKey(viewId)) throw new IllegalStateException("Trying to create an already created platform view, view id: " + viewId);
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        // Flutter embeds the view in the activity's window, where it is attached and laid out.
        View embedded = view.getView();
        if (context instanceof Activity && embedded != null) {
            ((Activity) context).addContentView(embedded, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    /** Disposes view viewId; an unknown id is ignored. */
    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view == null) return;
        View embedded = view.getView();
        if (embedded != null && embedded.getParent() instanceof ViewGroup) ((ViewGroup) embedded.getParent()).removeView(embedded);
        view.dispose();
    }
}
