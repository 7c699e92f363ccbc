/*
 * Drives NativeHelper speech recognition with a fake microphone that plays synthesized speech, and
 * checks the answers, the saved recording and the error cases. A session calls startASR, waits for
 * the start answer, lets speak() wait while the audio source feeds the whole sentence, then calls
 * stopASR and reads the final answer. Answers reach the test through the callback and a blocking
 * queue, and the fed counter is shared between the audio source and the test thread, so it is
 * reset when a sentence is replayed.
 */
package io.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.host.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * The callback may run on any thread; the queue lets the test thread wait for each answer in
     * order.
     */
    private final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    private final UniJSCallback callback = data -> answers.add((JSONObject) data);
    private Activity activity;
    private NativeHelper helper;
    /**
     * Volatile, since the audio source advances it on the thread that reads the microphone while
     * speak() reads it on the test thread.
     */
    private volatile int fed = 0;

    @Before
    public void openPage() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Recording permission is granted by default; one test denies it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        helper = new NativeHelper(activity);
        helper.initHandler();
    }

    @After
    public void unplugMicrophone() {
        // Clears the audio source so a later test does not read this test's samples.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears these 16 kHz samples, then silence. */
    private void microphone(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies what is left and pads with zeros. Example: size 3200, 10000 bytes of
                // samples and fed 9000 give n = 1000 copied and 2200 zeroed; the full size is
                // always returned, so reads never come up short.
                int n = Math.max(0, Math.min(size, pcm.length - fed));
                System.arraycopy(pcm, fed, data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                fed += n;
                return size;
            }
        });
    }

    /** A spoken sentence, made by espeak-ng and converted by sox to 16 kHz mono 16-bit PCM. */
    private static byte[] speech(String words) throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        File raw = File.createTempFile("speech", ".raw");
        // Speaks at 130 words per minute into a WAV file, then converts it to raw 16 kHz mono
        // signed 16-bit samples.
        run("espeak-ng", "-s", "130", "-w", wav.getPath(), words);
        run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.getPath());
        byte[] pcm = Files.readAllBytes(raw.toPath());
        // 16000 leading zero bytes are 8000 samples, half a second of silence at 16 kHz before the
        // speech starts.
        byte[] withLeadIn = new byte[pcm.length + 16000];
        System.arraycopy(pcm, 0, withLeadIn, 16000, pcm.length);
        return withLeadIn;
    }

    private static void run(String... command) throws Exception {
        // Each external tool must exit with 0; its output is discarded.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    private JSONObject answer() throws Exception {
        // Up to 1000 rounds of a 20 ms poll followed by 20 ms of main-looper time, so answers
        // posted to the main thread are delivered too.
        for (int i = 0; i < 1000; i++) {
            JSONObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
            shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        throw new AssertionError("no answer");
    }

    private File recordFolder() {
        // Recordings are expected in a Recorder folder under the app's external music directory.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recorder");
    }

    @Test
    public void recognisesSpeechAndHandsBackTheRecordingAsWav() throws Exception {
        byte[] sentence = speech("open the door please");
        microphone(sentence);
        helper.startASR(activity, "paraformer", callback);
        assertTrue(answer().getBooleanValue("success"));
        // Waits until the whole sentence is fed; by then exactly one recorder PCM file is
        // expected.
        speak(sentence.length);
        File[] pcm = recordFolder().listFiles((dir, name) -> name.startsWith("recorder_") && name.endsWith(".pcm"));
        assertEquals(1, pcm.length);

        // true asks for the recognised text back; the WAV is expected beside the PCM file with the
        // same name.
        helper.stopASR(activity, true, callback);
        JSONObject stopped = answer();
        assertTrue(stopped.toJSONString(), stopped.getBooleanValue("success"));
        JSONObject data = stopped.getJSONObject("data");
        assertFalse(data.getString("text").trim().isEmpty());
        File wav = new File(data.getString("filePath"));
        assertEquals(pcm[0].getPath().replace(".pcm", ".wav"), wav.getPath());
        byte[] wavBytes = Files.readAllBytes(wav.toPath());
        // Reads the 44-byte header little-endian: channel count at 22, sample rate at 24, bits per
        // sample at 34 and data size at 40, which must equal the PCM length, with the PCM bytes
        // following unchanged.
        ByteBuffer header = ByteBuffer.wrap(wavBytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wavBytes, 0, 4));
        assertEquals("WAVE", new String(wavBytes, 8, 4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        byte[] samples = Files.readAllBytes(pcm[0].toPath());
        assertEquals(samples.length, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wavBytes, 44, wavBytes.length));

        // Deleting the current file and then the folder must leave nothing behind.
        helper.deleteCurrentRecordFile();
        assertFalse(pcm[0].exists());
        assertTrue(helper.deleteAllRecordFolder());
        assertFalse(recordFolder().exists());

        // the next session records into a new folder
        fed = 0;
        helper.startASR(activity, "paraformer", callback);
        answer();
        speak(sentence.length);
        helper.stopASR(activity, true, callback);
        JSONObject again = answer();
        assertTrue(again.toJSONString(), again.getBooleanValue("success"));
    }

    private void speak(int length) throws Exception {
        while (fed < length) {
            Thread.sleep(50);
        }
        // Extra time after the last sample lets the recorder take in some trailing silence.
        Thread.sleep(300);
    }

    @Test
    public void silenceIsNothingRecognised() throws Exception {
        // a session stopped without a report leaves no text for the next one
        byte[] sentence = speech("three dollars for coffee");
        microphone(sentence);
        helper.startASR(activity, "paraformer", callback);
        answer();
        speak(sentence.length);
        // false stops without a report; the next session hears only silence and must fail with the
        // nothing-recognised message rather than return the first sentence's text.
        helper.stopASR(activity, false, callback);
        microphone(new byte[0]);
        helper.startASR(activity, "paraformer", callback);
        answer();
        Thread.sleep(500);
        helper.stopASR(activity, true, callback);
        JSONObject stopped = answer();
        assertFalse(stopped.getBooleanValue("success"));
        assertEquals("未识别到内容", stopped.getString("message"));
    }

    @Test
    public void withoutMicrophonePermissionSaysSo() throws Exception {
        // With recording denied, a toast is expected within about 2 seconds, and the answer
        // carries the same message.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        helper.startASR(activity, "paraformer", callback);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("请开启麦克风权限", ShadowToast.getTextOfLatestToast());
        JSONObject refused = answer();
        assertFalse(refused.getBooleanValue("success"));
        assertEquals("请开启麦克风权限", refused.getString("message"));
    }

    @Test
    public void engineThatFailsToStartShowsItsCode() throws Exception {
        // the engine keeps its audio under the cache's debug folder; a file in its place stops it
        assertTrue(new File(activity.getExternalCacheDir(), "debug").createNewFile());
        helper.startASR(activity, "paraformer", callback);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            // Runs the main looper so the toast posted there appears; it must carry the engine's
            // error code.
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals("SDK 初始化失败: 240002", ShadowToast.getTextOfLatestToast());
        assertFalse(answer().getBooleanValue("success"));
    }
}
