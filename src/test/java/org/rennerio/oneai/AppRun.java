package org.rennerio.oneai;

import android.app.Notification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and replays the file named by -Dcalls, one
 * JSON object a line (see README). Prints every answer and event the bridge hands back to the web
 * layer, and each notification posted. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject step = new JSONObject(line);
            List<String> out;
            switch (step.optString("host")) {
                case "":
                    JSONObject options = step.optJSONObject("options");
                    out = web.call(step.getString("pluginId"), step.getString("methodName"),
                        options == null ? "{}" : options.toString());
                    break;
                case "grant":
                case "deny":
                    out = web.permission(step.getString("permission"), step.getString("host").equals("grant"));
                    break;
                case "wait":
                    out = web.waitFor(step.getLong("ms"));
                    break;
                case "tap":
                    out = web.tap();
                    break;
                case "boot":
                    out = web.boot();
                    break;
                case "microphone":
                    byte[] wav = Files.readAllBytes(Paths.get(step.getString("file")));
                    web.microphone(Arrays.copyOfRange(wav, 44, wav.length));
                    out = web.settle();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown host step: " + line);
            }
            out.forEach(System.out::println);
            for (Notification notification : web.notifications()) {
                if (shown.add(notification)) {
                    System.out.println("notification " + new JSONObject()
                        .put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                        .put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))));
                }
            }
        }
    }
}
