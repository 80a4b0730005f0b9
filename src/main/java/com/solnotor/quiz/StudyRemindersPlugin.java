/*
 * Exposes reminder status and controls to the Capacitor web layer and feeds app lifecycle events
 * into StudyReminders. Load, resume and pause each call visit, so the schedule restarts from the
 * last time the app was seen, while the foreground flag tracks whether the UI is showing. A
 * notification tap arrives as the OPEN extra; consumeTap strips it, raises a retained "opened"
 * event and sets a flag that takeOpen reads and clears. enable marks the user as asked and, on
 * Android 13+ without permission, finishes in permissionResult.
 */
package com.solnotor.quiz;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "StudyReminders",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class StudyRemindersPlugin extends Plugin {
    // One-shot flag, so web code that misses the "opened" event can still ask once through
    // takeOpen.
    private volatile boolean opened;

    @Override
    public void load() {
        StudyReminders.foreground = true;
        StudyReminders.visit(getContext());
        consumeTap(getActivity().getIntent());
    }

    private void consumeTap(Intent intent) {
        if (intent != null && intent.getBooleanExtra(StudyReminders.OPEN, false)) {
            // Removing the extra stops the same launch intent from counting as a tap again;
            // retain=true keeps the event for listeners added later.
            intent.removeExtra(StudyReminders.OPEN);
            opened = true;
            notifyListeners("opened", new JSObject(), true);
        }
    }

    private void result(PluginCall call) {
        JSObject out = new JSObject();
        out.put("enabled", StudyReminders.enabled(getContext()));
        // "granted" reflects every check in permitted, not only the runtime permission.
        out.put("granted", StudyReminders.permitted(getContext()));
        out.put("asked", StudyReminders.prefs(getContext()).getBoolean("asked", false));
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        result(call);
    }

    @PluginMethod
    public void takeOpen(PluginCall call) {
        JSObject out = new JSObject();
        out.put("opened", opened);
        opened = false;
        call.resolve(out);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        StudyReminders.setEnabled(getContext(), false);
        result(call);
    }

    @PluginMethod
    public void enable(PluginCall call) {
        StudyReminders.setEnabled(getContext(), true);
        StudyReminders.prefs(getContext()).edit().putBoolean("asked", true).commit();
        // Without permission, arm has already cancelled everything, so the reply waits for
        // permissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !StudyReminders.permitted(getContext())) {
            requestPermissionForAlias("notifications", call, "permissionResult");
            return;
        }
        StudyReminders.visit(getContext());
        result(call);
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        StudyReminders.visit(getContext());
        result(call);
    }

    @Override
    protected void handleOnResume() {
        StudyReminders.foreground = true;
        StudyReminders.visit(getContext());
    }

    @Override
    protected void handleOnPause() {
        // The flag is cleared before visit, so alarms during the pause post reminders counted from
        // this moment.
        StudyReminders.foreground = false;
        StudyReminders.visit(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // Only the flag changes here; the schedule was already set at pause.
        StudyReminders.foreground = false;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        consumeTap(intent);
    }
}
