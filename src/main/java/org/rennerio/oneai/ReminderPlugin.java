/*
 * Exposes the reminder ledger to JavaScript as the Reminder plugin: notification permission,
 * syncing the task list, clearing, and reading a pending notification tap. Each method delegates
 * to ReminderStore and resolves with its JSON result, and any exception becomes a rejection. When
 * the activity gets a new intent, the tap is captured first and a reminderAction event then tells
 * listeners to call consumeTap.
 */
package org.rennerio.oneai;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "Reminder",
    permissions = @Permission(strings = Manifest.permission.POST_NOTIFICATIONS, alias = "notifications")
)
public class ReminderPlugin extends Plugin {
    @Override
    protected void handleOnNewIntent(Intent intent) {
        ReminderStore.captureTap(getContext(), intent);
        // The retain flag keeps the event for listeners that attach later, so a tap that arrives
        // before the web layer subscribes is not lost.
        notifyListeners("reminderAction", new JSObject(), true);
    }

    @PluginMethod
    public void request(PluginCall call) {
        // Below TIRAMISU there is no runtime notification permission, so the call goes straight to
        // status, which still checks app and channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionCallback");
            return;
        }
        status(call);
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        status(call);
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(new JSObject().put("granted", ReminderStore.granted(getContext())));
    }

    @PluginMethod
    public void sync(PluginCall call) {
        try {
            // A missing or null enabled flag counts as false. The current wall clock decides which
            // tasks are still due.
            call.resolve(JSObject.fromJSONObject(ReminderStore.sync(
                getContext(),
                call.getString("owner"),
                Boolean.TRUE.equals(call.getBoolean("enabled")),
                call.getArray("tasks"),
                System.currentTimeMillis()
            )));
        } catch (Exception error) {
            call.reject("");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            ReminderStore.clear(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject("");
        }
    }

    @PluginMethod
    public void consumeTap(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(ReminderStore.consumeTap(getContext())));
        } catch (Exception error) {
            call.reject("");
        }
    }
}
