package com.alibaba.idst.nui;

import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the speech engine (a cloud service's client that can't be had here). startDialog
 * opens the audio and pulls 16 kHz mono PCM from the app on its own thread at the pace of a live
 * microphone; stopDialog hands what was pulled to Debian's pocketsphinx (US-English model) and
 * reports the words it heard as a sentence result, then closes the audio.
 */
public class NativeNui {
    private static final int CHUNK = 640; // 20 ms of 16 kHz mono 16-bit audio
    private INativeNuiCallback callback;
    private volatile boolean running = false;
    private Thread audioThread;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

    /**
     * 0, or 240002 when the init params ask to save audio and their debug_path can't be a folder.
     */
    public int initialize(INativeNuiCallback callback, String params, Constants.LogLevel level, boolean saveLog) {
        JSONObject init = JSONObject.parseObject(params);
        File debugPath = new File(init.getString("debug_path"));
        if ("true".equals(init.getString("save_wav")) && !debugPath.isDirectory() && !debugPath.mkdirs()) {
            return 240002;
        }
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        return 0;
    }

    public int startDialog(Constants.VadMode mode, String params) {
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        audio.reset();
        running = true;
        audioThread = new Thread(() -> {
            byte[] buffer = new byte[CHUNK];
            while (running) {
                int len = callback.onNuiNeedAudioData(buffer, CHUNK);
                if (len > 0) {
                    audio.write(buffer, 0, len);
                }
                SystemClock.sleep(20);
            }
        }, "nui_audio");
        audioThread.start();
        return 0;
    }

    public int stopDialog() {
        if (!running) {
            return 0;
        }
        running = false;
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String text = recognize(audio.toByteArray());
        if (!text.isEmpty()) {
            JSONObject sentence = new JSONObject();
            sentence.put("text", text);
            JSONObject output = new JSONObject();
            output.put("sentence", sentence);
            JSONObject payload = new JSONObject();
            payload.put("output", output);
            JSONObject response = new JSONObject();
            response.put("payload", payload);
            callback.onNuiEventCallback(Constants.NuiEvent.EVENT_SENTENCE_END, 0, 0, null, new AsrResult(response.toJSONString()));
        }
        callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        return 0;
    }

    public int release() {
        stopDialog();
        return 0;
    }

    /**
     * Runs pocketsphinx_continuous on the raw samples; "" when it heard nothing or can't run.
     */
    private static String recognize(byte[] pcm) {
        if (pcm.length == 0) {
            return "";
        }
        File raw = null;
        try {
            raw = File.createTempFile("nui", ".raw");
            try (FileOutputStream out = new FileOutputStream(raw)) {
                out.write(pcm);
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getAbsolutePath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        text.append(text.length() > 0 ? " " : "").append(line.trim());
                    }
                }
            }
            process.waitFor();
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (raw != null) {
                raw.delete();
            }
        }
    }
}
