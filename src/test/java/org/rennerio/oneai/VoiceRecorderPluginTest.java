package org.rennerio.oneai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderPluginTest {
    private static byte[] signal(int samples) {
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < samples; index += 1) {
            pcm.putShort((short) (index * 7));
        }
        return pcm.array();
    }

    private static WebLayer hearing(byte[] pcm) throws Exception {
        WebLayer web = new WebLayer();
        web.permission(Manifest.permission.RECORD_AUDIO, true);
        web.microphone(pcm);
        return web;
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void recordsASecondAsA16kMonoWavWithLevels() throws Exception {
        byte[] pcm = signal(16000);
        WebLayer web = hearing(pcm);
        web.call("VoiceRecorder", "addListener", "{\"eventName\":\"level\"}");
        JSONObject started = web.ask("VoiceRecorder", "start", "{\"maxDurationSeconds\":5}").getJSONObject("data");
        assertEquals(16000, started.getInt("sampleRate"));
        assertEquals(5, started.getInt("maxDurationSeconds"));
        assertEquals("VOICE_RECORDING_ACTIVE", error(web.ask("VoiceRecorder", "start", "{}")));

        JSONObject take = web.ask("VoiceRecorder", "stop", "{}").getJSONObject("data");
        assertEquals(1000, take.getInt("durationMs"));
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        assertArrayEquals(wav.array(), Base64.decode(take.getString("audioBase64"), Base64.DEFAULT));
        assertTrue(web.received.stream().anyMatch(script -> script.contains("\"methodName\":\"addListener\",\"success\":true,\"data\":{\"value\":")));
    }

    @Test
    public void rejectsAShortTakeAndAStopAfterCancel() throws Exception {
        WebLayer web = hearing(signal(1600));
        web.ask("VoiceRecorder", "start", "{}");
        assertEquals("VOICE_RECORDING_TOO_SHORT", error(web.ask("VoiceRecorder", "stop", "{}")));
        assertEquals("VOICE_RECORDING_INACTIVE", error(web.ask("VoiceRecorder", "stop", "{}")));

        web.ask("VoiceRecorder", "start", "{}");
        assertTrue(web.ask("VoiceRecorder", "cancel", "{}").getBoolean("success"));
        assertEquals("VOICE_RECORDING_INACTIVE", error(web.ask("VoiceRecorder", "stop", "{}")));
    }

    @Test
    public void rejectsStartWhenTheMicrophoneIsDenied() throws Exception {
        WebLayer web = new WebLayer();
        assertTrue(web.call("VoiceRecorder", "start", "{}").isEmpty());
        String answer = web.permission(Manifest.permission.RECORD_AUDIO, false).get(0);
        assertTrue(answer, answer.contains("MICROPHONE_PERMISSION_DENIED"));
    }
}
