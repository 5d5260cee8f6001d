package org.rennerio.oneai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import keystore.AndroidKeyStoreStub;

/**
 * Test helper shared by the tests and AppRun. It starts MainActivity under Robolectric, plays
 * the web layer (calls go in through Capacitor's androidBridge, and what the bridge hands back to
 * the WebView is collected) and the system around the app (permissions, time and alarms,
 * notification taps, restarts, the microphone).
 */
final class WebLayer {
    final Application application = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    private final WebView webView;
    private final MessageHandler handler;
    private final ShadowAlarmManager alarms;
    private PermissionsRequest answered;
    private ByteBuffer microphone;
    /** Every script the bridge has handed back so far. */
    final List<String> received = new ArrayList<>();
    private String lastScript;
    private int callbackId;

    WebLayer() {
        this(null);
    }

    WebLayer(Intent launch) {
        AndroidKeyStoreStub.install();
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Sends one call as the web layer's JavaScript does; returns what came back, once its answer is in. */
    List<String> call(String pluginId, String methodName, String options) throws Exception {
        // A stop comes once the microphone has delivered all it was fed. Waits count turns: the device clock stands still.
        for (int turn = 0; turn < 500 && methodName.equals("stop") && microphone != null && unheard(microphone); turn += 1) {
            Thread.sleep(10);
        }
        String id = String.valueOf(++callbackId);
        handler.postMessage(new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options))
            .toString());
        String answer = answerMarker(callbackId);
        List<String> out = new ArrayList<>();
        for (int turn = 0; turn < 500; turn += 1) {
            out.addAll(settle());
            if (methodName.equals("addListener") || pendingRequest() != null
                || out.stream().anyMatch(script -> script.contains(answer))) {
                break;
            }
            Thread.sleep(10);
        }
        return out;
    }

    /** What marks the answer to a call, as against events on a kept listener call. */
    private static String answerMarker(int id) {
        return "\"save\":false,\"callbackId\":\"" + id + "\"";
    }

    private static boolean unheard(ByteBuffer data) {
        synchronized (data) {
            return data.hasRemaining();
        }
    }

    /** Sends one call and returns its answer: {success, data} or {success, error}. */
    JSONObject ask(String pluginId, String methodName, String options) throws Exception {
        String marker = answerMarker(callbackId + 1);
        for (String script : call(pluginId, methodName, options)) {
            if (script.contains(marker)) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        throw new AssertionError("No answer to " + pluginId + "." + methodName);
    }

    private PermissionsRequest pendingRequest() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** Sets a permission; answers the pending request for it, as the system's dialog would. */
    List<String> permission(String permission, boolean grant) throws Exception {
        if (grant) {
            shadowOf(application).grantPermissions(permission);
        } else {
            shadowOf(application).denyPermissions(permission);
        }
        PermissionsRequest request = pendingRequest();
        if (request != null && Arrays.asList(request.requestedPermissions).contains(permission)) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int index = 0; index < results.length; index += 1) {
                results[index] = activity.checkSelfPermission(request.requestedPermissions[index]);
            }
            // The system's answer: the activity's own dispatch, which ends its current request.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(Intent.class, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        }
        return settle();
    }

    /** Lets ms pass on the device's clock and fires the alarms that fall due. */
    List<String> waitFor(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        return settle();
    }

    List<ScheduledAlarm> alarms() {
        return alarms.getScheduledAlarms();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the newest notification: its content intent reaches the running MainActivity. */
    List<String> tap() throws Exception {
        List<Notification> posted = notifications();
        controller.newIntent(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
        return settle();
    }

    /** Restarts the device: every alarm is gone, then the restart broadcast goes out. */
    List<String> boot() throws Exception {
        AlarmManager manager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return settle();
    }

    /** Feeds the microphone with these 16 kHz mono 16-bit samples; then it stays silent. */
    void microphone(byte[] pcm) {
        ByteBuffer data = ByteBuffer.wrap(pcm);
        microphone = data;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                synchronized (data) {
                    int count = Math.min(size, data.remaining());
                    data.get(buffer, offset, count);
                    if (count == 0) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    return count;
                }
            }
        });
    }

    /** Lets the plugin thread and the main looper run dry; returns the scripts evaluated meanwhile. */
    List<String> settle() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
        List<String> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript) {
                out.add(lastScript = script);
                received.add(script);
            }
        }
        return out;
    }
}
