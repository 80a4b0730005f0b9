// Stands in for Capacitor's Plugin: the base of a plugin, run by the BridgeActivity stand-in.
package com.getcapacitor;

import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    BridgeActivity activity;
    private final Map<String, Consumer<JSObject>> listeners = new HashMap<>();
    private final Map<String, JSObject> retained = new HashMap<>();
    Runnable answered; // the permission callback

    public void load() {
    }

    public BridgeActivity getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    /** The web layer's call, by name. */
    public void call(String method, PluginCall call) {
        try {
            Method m = getClass().getDeclaredMethod(method, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addListener(String event, Consumer<JSObject> listener) {
        // One listener per event here, a second replacing the first; Capacitor keeps a list of
        // listeners per event.
        listeners.put(event, listener);
        JSObject kept = retained.remove(event);
        if (kept != null) listener.accept(kept);
    }

    protected void notifyListeners(String event, JSObject data, boolean retain) {
        Consumer<JSObject> l = listeners.get(event);
        if (l != null) l.accept(data);
        else if (retain) retained.put(event, data);
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callback) {
        answered = () -> {
            answered = null;
            call(callback, call);
        };
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) activity.requestPermissions(p.strings(), 0);
        }
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }
}
