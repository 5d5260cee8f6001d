package org.rennerio.oneai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithThePluginsAndCapturesALaunchTap() throws Exception {
        ReminderStore.sync(RuntimeEnvironment.getApplication(), "ada", true,
            new JSONArray().put(new JSONObject().put("", 60000L).put("title", "Tea")), 0L);
        WebLayer web = new WebLayer(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("reminderOwner", "ada")
            .putExtra("reminderTask", "60000"));

        for (String plugin : new String[] {"SecureStorage", "Reminder", "VoiceRecorder"}) {
            assertNotNull(plugin, web.bridge.getPlugin(plugin));
        }
        assertFalse(web.ask("Reminder", "status", "{}").getJSONObject("data").getBoolean("granted"));
        JSONObject tap = web.ask("Reminder", "consumeTap", "{}").getJSONObject("data");
        assertEquals("ada", tap.getString("owner"));
        assertEquals("60000", tap.getString(""));
    }
}
