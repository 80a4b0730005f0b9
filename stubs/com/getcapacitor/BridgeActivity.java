// Stands in for Capacitor's BridgeActivity: loads the registered plugins, hands them the activity's
// lifecycle and permission answers, and lets the web layer reach them by name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        try {
            Plugin p = plugin.getConstructor().newInstance();
            plugins.put(plugin.getAnnotation(CapacitorPlugin.class).name(), p);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Plugin plugin(String name) {
        return plugins.get(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Plugin p : plugins.values()) {
            p.activity = this;
            p.load();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        plugins.values().forEach(Plugin::handleOnResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        plugins.values().forEach(Plugin::handleOnPause);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        plugins.values().forEach(Plugin::handleOnDestroy);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        plugins.values().forEach(p -> p.handleOnNewIntent(intent));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Code and results are ignored and each pending plugin callback runs, unlike Capacitor,
        // which routes the answer to the plugin that asked.
        for (Plugin p : plugins.values()) if (p.answered != null) p.answered.run();
    }
}
