package org.rennerio.oneai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderPluginTest {
    private static final String TWO_TASKS =
        "{\"owner\":\"ada\",\"enabled\":true,\"tasks\":[{\"\":60000,\"title\":\"Tea\"},{\"\":120000,\"title\":\"Run\"}]}";

    private static WebLayer granted() throws Exception {
        WebLayer web = new WebLayer();
        web.permission(Manifest.permission.POST_NOTIFICATIONS, true);
        return web;
    }

    @Test
    public void requestAsksForNotificationsThenAnswers() throws Exception {
        WebLayer web = new WebLayer();
        assertTrue(web.call("Reminder", "request", "{}").isEmpty());
        String answer = web.permission(Manifest.permission.POST_NOTIFICATIONS, true).get(0);
        assertTrue(answer, answer.contains("\"methodName\":\"request\",\"success\":true,\"data\":{\"granted\":true}"));
        assertTrue(web.ask("Reminder", "status", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void syncSchedulesDueTasksCancelsStaleOnesAndClearWipesAll() throws Exception {
        WebLayer web = granted();
        JSONObject data = web.ask("Reminder", "sync", TWO_TASKS).getJSONObject("data");
        assertTrue(data.getBoolean("granted"));
        assertEquals(2, data.getInt("scheduled"));
        assertEquals(2, web.alarms().size());
        assertFalse(web.ask("Reminder", "sync", "{\"owner\":\" \",\"enabled\":true,\"tasks\":[]}").getBoolean("success"));

        web.ask("Reminder", "sync", "{\"owner\":\"ada\",\"enabled\":true,\"tasks\":[{\"\":120000,\"title\":\"Run\"}]}");
        assertEquals(1, web.alarms().size());
        assertEquals(120000L, web.alarms().get(0).triggerAtTime);

        assertTrue(web.ask("Reminder", "clear", "{}").getBoolean("success"));
        assertTrue(web.alarms().isEmpty());
        assertEquals(0, ReminderStore.read(web.application).length());
    }

    @Test
    public void aDueAlarmNotifiesOnceAndATapReachesTheWebLayerOnce() throws Exception {
        WebLayer web = granted();
        web.call("Reminder", "addListener", "{\"eventName\":\"reminderAction\"}");
        web.ask("Reminder", "sync", TWO_TASKS);
        ScheduledAlarm first = web.alarms().get(0);
        web.waitFor(60000);
        List<Notification> posted = web.notifications();
        assertEquals(1, posted.size());
        assertEquals("Tea", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        first.operation.send();
        web.settle();
        assertEquals(1, web.notifications().size());
        assertSame(posted.get(0), web.notifications().get(0));

        String event = web.tap().get(0);
        assertTrue(event, event.contains("\"methodName\":\"addListener\""));
        JSONObject tap = web.ask("Reminder", "consumeTap", "{}").getJSONObject("data");
        assertEquals("ada", tap.getString("owner"));
        assertEquals("60000", tap.getString(""));
        assertEquals(0, web.ask("Reminder", "consumeTap", "{}").getJSONObject("data").length());
    }

    @Test
    public void aRestartPutsTheAlarmsBack() throws Exception {
        WebLayer web = granted();
        web.ask("Reminder", "sync", TWO_TASKS);
        web.boot();
        assertEquals(2, web.alarms().size());
    }

    @Test
    public void deliveryKeepsToTheLedgersOwnerGenerationAndTime() throws Exception {
        WebLayer web = granted();
        web.ask("Reminder", "sync", TWO_TASKS);
        String generation = ReminderStore.read(web.application).getJSONObject("entries").getJSONObject("60000").getString("generation");
        long late = 60000L + 24L * 60L * 60L * 1000L + 1L;
        assertFalse(ReminderStore.deliver(web.application, ReminderStore.alarmIntent(web.application, "ada", "60000", "stale"), 60000L));
        assertFalse(ReminderStore.deliver(web.application, ReminderStore.alarmIntent(web.application, "bob", "60000", generation), 60000L));
        assertFalse(ReminderStore.deliver(web.application, ReminderStore.alarmIntent(web.application, "ada", "60000", generation), 59999L));
        assertFalse(ReminderStore.deliver(web.application, ReminderStore.alarmIntent(web.application, "ada", "60000", generation), late));
        assertTrue(ReminderStore.deliver(web.application, ReminderStore.alarmIntent(web.application, "ada", "60000", generation), 60000L));
        assertEquals(1, web.notifications().size());
    }
}
