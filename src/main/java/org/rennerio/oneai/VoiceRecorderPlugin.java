/*
 * Records 16 kHz mono 16-bit PCM from the microphone and returns it to JavaScript as a base64 WAV.
 * begin opens an AudioRecord and starts a capture loop on a single-thread executor; the loop
 * appends to a capped buffer and emits level events. stop or cancel clears the volatile recording
 * flag and queues a task on the same executor, so it runs after the loop exits, collects the bytes
 * and releases the recorder. The recorder, buffer and cap are shared between threads and guarded
 * by lock.
 */
package org.rennerio.oneai;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "VoiceRecorder",
    permissions = @Permission(strings = {Manifest.permission.RECORD_AUDIO}, alias = "microphone")
)
public class VoiceRecorderPlugin extends Plugin {
    static final int SAMPLE_RATE = 16_000;
    private final Object lock = new Object();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AudioRecord recorder;
    private ByteArrayOutputStream samples;
    private volatile boolean recording;
    private int maxBytes;

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "permissionCallback");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            begin(call);
        } else {
            call.reject("\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u4f7f\u7528\u8bed\u97f3\u8f93\u5165", "MICROPHONE_PERMISSION_DENIED");
        }
    }

    private void begin(PluginCall call) {
        synchronized (lock) {
            // recorder stays non-null until finish's executor task releases it, so a start sent
            // right after stop is refused until then.
            if (recording || recorder != null) {
                call.reject("\u5df2\u6709\u5f55\u97f3\u6b63\u5728\u8fdb\u884c", "VOICE_RECORDING_ACTIVE");
                return;
            }
            // Clamps the length to 1 to 60 seconds; for example, 90 becomes 60 and 0 becomes 1.
            int maxSeconds = Math.max(1, Math.min(60, call.getInt("maxDurationSeconds", 60)));
            int minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // Read at least 200 ms of 16-bit mono audio at a time.
            int bufferBytes = Math.max(minimum, SAMPLE_RATE / 5 * Short.BYTES);
            if (minimum <= 0) {
                call.reject("\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u8bed\u97f3\u5f55\u5236", "VOICE_RECORDING_UNAVAILABLE");
                return;
            }
            try {
                // Reads use at least 6400 bytes (200 ms), and the internal buffer holds two reads'
                // worth.
                recorder = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes * 2
                );
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = null;
                    call.reject("\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u8bed\u97f3\u5f55\u5236", "VOICE_RECORDING_UNAVAILABLE");
                    return;
                }
                // Initial capacity covers at most 10 seconds (320000 bytes). maxBytes is the hard
                // cap; for example, 60 s gives 1920000 bytes.
                samples = new ByteArrayOutputStream(Math.min(maxSeconds, 10) * SAMPLE_RATE * Short.BYTES);
                maxBytes = maxSeconds * SAMPLE_RATE * Short.BYTES;
                // The flag is set before the task is queued, because capture exits at once if it
                // sees false.
                recording = true;
                recorder.startRecording();
                // The loop keeps its own reference, so it goes on reading this recorder even after
                // the field is cleared.
                AudioRecord active = recorder;
                executor.execute(() -> capture(active, bufferBytes));
                call.resolve(new JSObject()
                    .put("sampleRate", SAMPLE_RATE)
                    .put("maxDurationSeconds", maxSeconds));
            } catch (SecurityException error) {
                releaseLocked();
                call.reject("\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u4f7f\u7528\u8bed\u97f3\u8f93\u5165", "MICROPHONE_PERMISSION_DENIED");
            } catch (Exception error) {
                releaseLocked();
                call.reject("", "VOICE_RECORDING_FAILED");
            }
        }
    }

    private void capture(AudioRecord active, int bufferBytes) {
        byte[] buffer = new byte[bufferBytes];
        long lastLevelEvent = 0L;
        try {
            while (recording) {
                int count = active.read(buffer, 0, buffer.length);
                // A negative count is an AudioRecord error code. The loop ends and the audio
                // collected so far stays for stop.
                if (count < 0) {
                    recording = false;
                    return;
                }
                if (count == 0) continue;
                synchronized (lock) {
                    if (samples == null) return;
                    // Stores only what fits under the cap; for example, with 500 bytes left a
                    // 6400-byte read stores 500 and then ends the loop. Null samples means the
                    // recording was released.
                    int accepted = Math.min(count, maxBytes - samples.size());
                    if (accepted > 0) samples.write(buffer, 0, accepted);
                    if (samples.size() >= maxBytes) recording = false;
                }
                long now = System.currentTimeMillis();
                // Level events go out about once per 100 ms and are computed outside the lock.
                if (now - lastLevelEvent >= 100L) {
                    lastLevelEvent = now;
                    notifyListeners("level", new JSObject().put("value", level(buffer, count)));
                }
            }
        } finally {
            // The recorder is not stopped again if finish or destroy already stopped it.
            try {
                if (active.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    active.stop();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // Returns the peak absolute value of the little-endian 16-bit samples, scaled so 12000 or more
    // gives 1.0; for example, a peak of 6000 gives 0.5. An odd trailing byte is ignored.
    private static double level(byte[] data, int count) {
        int peak = 0;
        for (int index = 0; index + 1 < count; index += Short.BYTES) {
            int sample = (short) ((data[index] & 0xff) | (data[index + 1] << 8));
            peak = Math.max(peak, Math.abs(sample));
        }
        return Math.min(1.0, peak / 12_000.0);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        finish(call, false);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        finish(call, true);
    }

    // Stopping under the lock ends the blocking read in capture. Collecting and releasing are
    // queued behind the capture loop, so they run only after it has exited.
    private void finish(PluginCall call, boolean discard) {
        synchronized (lock) {
            AudioRecord active = recorder;
            if (active == null) {
                call.reject("\u5f53\u524d\u6ca1\u6709\u5f55\u97f3", "VOICE_RECORDING_INACTIVE");
                return;
            }
            recording = false;
            try {
                active.stop();
            } catch (Exception ignored) {
            }
        }
        executor.execute(() -> {
            byte[] pcm;
            synchronized (lock) {
                pcm = samples == null ? new byte[0] : samples.toByteArray();
                releaseLocked();
            }
            if (discard) {
                call.resolve();
                return;
            }
            // Less than a quarter second (8000 bytes) is rejected. cancel skips this check and
            // always resolves empty.
            if (pcm.length < SAMPLE_RATE * Short.BYTES / 4) {
                call.reject("\u5f55\u97f3\u65f6\u95f4\u592a\u77ed", "VOICE_RECORDING_TOO_SHORT");
                return;
            }
            // durationMs is bytes divided by 32000 per second; for example, 48000 bytes give 1500
            // ms. The largest product, 1920000 × 1000, fits in an int.
            call.resolve(new JSObject()
                .put("audioBase64", Base64.encodeToString(makeWav(pcm), Base64.NO_WRAP))
                .put("durationMs", pcm.length * 1000 / (SAMPLE_RATE * Short.BYTES)));
        });
    }

    // Must be called with lock held. Once samples is null, a capture iteration still running
    // returns.
    private void releaseLocked() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception ignored) {
            }
            recorder = null;
        }
        samples = null;
    }

    // Writes a 44-byte little-endian RIFF header: size 36 + data, PCM format 1, one channel, 16000
    // Hz, byte rate 32000, block align 2, 16 bits per sample, then the data length and the
    // samples.
    static byte[] makeWav(byte[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'R', 'I', 'F', 'F'})
            .putInt(36 + pcm.length)
            .put(new byte[]{'W', 'A', 'V', 'E'})
            .put(new byte[]{'f', 'm', 't', ' '})
            .putInt(16)
            .putShort((short) 1)
            .putShort((short) 1)
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * Short.BYTES)
            .putShort((short) Short.BYTES)
            .putShort((short) Short.SIZE)
            .put(new byte[]{'d', 'a', 't', 'a'})
            .putInt(pcm.length)
            .put(pcm);
        return buffer.array();
    }

    @Override
    protected void handleOnDestroy() {
        // Stops and releases the recorder under the lock, then shutdownNow interrupts the capture
        // thread.
        synchronized (lock) {
            recording = false;
            try {
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Exception ignored) {
            }
            releaseLocked();
        }
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
