package org.rennerio.oneai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoragePluginTest {
    @Test
    public void keepsValuesEncryptedUnderTheirKeys() throws Exception {
        WebLayer web = new WebLayer();
        assertTrue(web.ask("SecureStorage", "set", "{\"key\":\"token\",\"value\":\"s3cret\"}").getBoolean("success"));
        assertTrue(web.ask("SecureStorage", "set", "{\"key\":\"name\",\"value\":\"Ada\"}").getBoolean("success"));
        assertEquals("s3cret", web.ask("SecureStorage", "get", "{\"key\":\"token\"}").getJSONObject("data").getString("value"));
        assertEquals("Ada", web.ask("SecureStorage", "get", "{\"key\":\"name\"}").getJSONObject("data").getString("value"));
        String stored = web.application.getSharedPreferences("one_ai_secure_storage", Context.MODE_PRIVATE).getString("token", "");
        assertFalse(stored.isEmpty() || stored.contains("s3cret"));

        assertTrue(web.ask("SecureStorage", "remove", "{\"key\":\"token\"}").getBoolean("success"));
        assertTrue(web.ask("SecureStorage", "get", "{\"key\":\"token\"}").getJSONObject("data").isNull("value"));
        assertEquals("Ada", web.ask("SecureStorage", "get", "{\"key\":\"name\"}").getJSONObject("data").getString("value"));
    }

    @Test
    public void rejectsACallWithoutAKey() throws Exception {
        WebLayer web = new WebLayer();
        for (String method : new String[] {"set", "get", "remove"}) {
            assertFalse(method, web.ask("SecureStorage", method, "{\"value\":\"x\"}").getBoolean("success"));
        }
    }
}
