/*
 * Runs one speech-recognition session at a time through the NativeNui engine. The microphone audio
 * it feeds the engine is also copied into a PCM file. On stop, that file is converted to WAV, and
 * the file path and recognized text go to a uni-app JS callback. startASR and stopASR both post
 * their work to the single handler thread that initHandler creates, so initHandler must run first,
 * and the two steps run in the order they were called. Engine callbacks share mAudioRecorder and
 * mRecordingAudioFile with those steps, while resultText is only touched on the UI thread.
 */
package io.dcloud;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class NativeHelper {
    private static final String TAG = "NativeHelper";
    /**
     * Used only to choose and create the record folder; startASR and stopASR take their own
     * context, which they cast to Activity, so it must be one.
     */
    private Context context;
    private HandlerThread mHandlerThread;
    /**
     * Null until initHandler runs; startASR and stopASR post to it without a check, so calling
     * either first throws a NullPointerException.
     */
    private Handler mHandler;
    /**
     * Created lazily in startASR and set back to null by stopASR or by the permission-refusal
     * path, so the session after a stop gets a new engine.
     */
    private NativeNui nui_instance;
    private INativeNuiCallback nuiCallback;
    /**
     * Released and set to null either by stopASR or by the engine's STATE_CLOSE event, so the next
     * startASR builds a new recorder.
     */
    private AudioRecord mAudioRecorder = null;
    /**
     * Text of the latest partial or sentence-end event, read by stopASR when it reports the
     * result.
     */
    private String resultText = "";
    /**
     * True only from a successful initialize until stopASR or a permission refusal; stopASR calls
     * stopDialog and release only while it is set.
     */
    private boolean mSDKInitialized = false;
    private LinkedBlockingQueue<byte[]> tmpAudioQueue = new LinkedBlockingQueue<>();

    /**
     * Opened by the first successful audio read of a session and closed and set to null by
     * stopASR, so each session writes its own file.
     */
    private FileOutputStream mRecordingAudioFile = null; // 用于记录录音的文件

    /**
     * Path of the newest PCM file, stays null until a file is first opened; it is kept after
     * stopASR so the conversion step and deleteCurrentRecordFile can find it.
     */
    private String currentRecordFilePath;
    private String recordFolderPath;

    // 获取录音文件夹路径，外部存储不可用时退回内部存储
    private String getRecordFolderPath() {
        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (externalFilesDir != null) {
            // The trailing slash lets onNuiNeedAudioData append a file name directly.
            return externalFilesDir.getAbsolutePath() + "/Recorder/";
        }
        return context.getFilesDir().getAbsolutePath() + "/Recorder/";
    }

    public NativeHelper(Context context) {
        this.context = context;
        this.recordFolderPath = getRecordFolderPath();
        // The folder exists from construction, so the first session can open its file without
        // extra work.
        createRecordFolder();
    }

    // 私有方法：创建录音文件夹
    private void createRecordFolder() {
        File folder = new File(recordFolderPath);
        if (!folder.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the file
            // later throws and that session writes no recording.
            folder.mkdirs();
        }
    }

    void initHandler() {
        // A second call returns early, so one thread and one looper serve every session.
        if (mHandlerThread != null) {
            return;
        }
        mHandlerThread = new HandlerThread("process_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void startASR(final Context ctx, String modeName, UniJSCallback callback) {
        // All engine work runs on this one thread, so a startASR posted after a stopASR waits
        // until that stop has finished.
        mHandler.post(() -> {
            // A session's text never outlives it: cleared on the UI thread, after any text that
            // the last session's events set there.
            ((Activity) ctx).runOnUiThread(() -> resultText = "");
            if (nui_instance == null) {
                nui_instance = new NativeNui();
            }

            // A new callback object is built for each session and handed to initialize below.
            nuiCallback = new INativeNuiCallback() {
                @Override
                public void onNuiEventCallback(Constants.NuiEvent nuiEvent, final int i, int i1, KwsResult kwsResult, final AsrResult asrResult) {
                    if (nuiEvent == Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED) {
                        if (asrResult != null) {
                            JSONObject jsonObject = JSON.parseObject(asrResult.allResponse);
                        }
                    } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT || nuiEvent == Constants.NuiEvent.EVENT_SENTENCE_END) {
                        Log.d("回调结果sssssss", "event=" + nuiEvent);
                        // The response must have the shape payload.output.sentence.text. Each
                        // partial or sentence-end event replaces resultText rather than appending,
                        // so stopASR reports only the text of the last event.
                        JSONObject jsonObject = JSON.parseObject(asrResult.allResponse);
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        JSONObject output = payload.getJSONObject("output");
                        JSONObject jsonForSentence = output.getJSONObject("sentence");
                        final String text = jsonForSentence.getString("text");
                        Log.d("回调结果", "append text=" + text);
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultText = text;
                            }
                        });
                    }
                }

                @Override
                public int onNuiNeedAudioData(byte[] buffer, int len) {
                    // The engine pulls audio by calling this with a buffer to fill; the return
                    // value is the byte count supplied, and 0 means no audio, as when the recorder
                    // is missing or not recording.
                    if (mAudioRecorder != null && mAudioRecorder.getRecordingState() ==
                            AudioRecord.RECORDSTATE_RECORDING) {
                        int readLen = mAudioRecorder.read(buffer, 0, len);
                        // A negative error code from read is reported to the engine as no data,
                        // the same as zero.
                        if (readLen <= 0) {
                            return 0;
                        }

                        // 如果还没创建文件，则创建文件
                        if (mRecordingAudioFile == null) {
                            // If opening fails the field stays null, so the next audio callback
                            // tries again with a fresh name.
                            try {
                                createRecordFolder(); // deleteAllRecordFolder may have removed it
                                // Names follow recorder_<milliseconds>.pcm, so files from separate
                                // sessions do not collide.
                                String fileName = "recorder_" + System.currentTimeMillis() + ".pcm";
                                currentRecordFilePath = recordFolderPath + fileName;
                                mRecordingAudioFile = new FileOutputStream(currentRecordFilePath);
                            } catch (IOException e) {
                            }
                        }
                        // 如果上次创建文件成功，则往文件里写入音频数据
                        if (mRecordingAudioFile != null) {
                            try {
                                // Only the readLen bytes actually read are written, so the file
                                // holds exactly the audio given to the engine, as raw 16 kHz mono
                                // 16-bit PCM.
                                mRecordingAudioFile.write(buffer, 0, readLen);
                            } catch (IOException e) {
                            }
                        }
                        return readLen;
                    }
                    return 0;
                }

                @Override
                public void onNuiAudioStateChanged(Constants.AudioState nuiAudioState) {
                    // STATE_CLOSE releases and clears the recorder here, in which case stopASR
                    // finds it null and skips its own stop and release.
                    if (nuiAudioState == Constants.AudioState.STATE_OPEN) {
                        if (mAudioRecorder != null) {
                            mAudioRecorder.startRecording();
                        }
                    } else if (nuiAudioState == Constants.AudioState.STATE_CLOSE) {
                        if (mAudioRecorder != null) {
                            mAudioRecorder.release();
                            mAudioRecorder = null;
                        }
                    } else if (nuiAudioState == Constants.AudioState.STATE_PAUSE) {
                        if (mAudioRecorder != null) {
                            mAudioRecorder.stop();
                        }
                    }
                }


                @Override
                public void onNuiAudioRMSChanged(float val) {
                }

                @Override
                public void onNuiVprEventCallback(Constants.NuiVprEvent nuiVprEvent) {

                }

                @Override
                public void onNuiAssistEventCallback(Constants.NuiEvent nuiEvent, final String s, final int i, final byte[] bytes) {

                }

                @Override
                public void onNuiLogTrackCallback(Constants.LogLevel logLevel, String s) {

                }
            };

            // The debug folder reaches the engine as debug_path in the init parameters.
            String debugPath = ctx.getExternalCacheDir().getAbsolutePath() + "/debug";
            int ret = nui_instance.initialize(nuiCallback, genInitParams(debugPath), Constants.LogLevel.LOG_LEVEL_DEBUG, true);
            // A non-zero value is an engine error code. It is shown in a toast, reported to the
            // callback, and the session is abandoned with mSDKInitialized still false.
            if (ret != 0) {
                ((Activity) ctx).runOnUiThread(() -> Toast.makeText(ctx, "SDK 初始化失败: " + ret, Toast.LENGTH_SHORT).show());
                invokeCallback(callback, false, "SDK 初始化失败: " + ret);
                return;
            }

            mSDKInitialized = true;

            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(ctx, "请开启麦克风权限", Toast.LENGTH_LONG).show();
                // The engine is released again, so no stopASR is needed after this refusal.
                nui_instance.release();
                nui_instance = null;
                mSDKInitialized = false;
                invokeCallback(callback, false, "请开启麦克风权限");
                return;
            }

            // A recorder still open from an earlier session is reused. The buffer is four times
            // the platform minimum for this format; for example, a minimum of 1280 bytes gives
            // 5120.
            if (mAudioRecorder == null) {
                // Must equal sample_rate in genParams, or the engine would be told a rate that
                // differs from the captured audio.
                final int SAMPLE_RATE = 16000;
                int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 4);
            }

            // Recording starts before startDialog; the engine's STATE_OPEN event calls
            // startRecording again on the same recorder.
            mAudioRecorder.startRecording();


            // modeName becomes the model field of nls_config.
            String param = genParams(modeName);
            nui_instance.setParams(param);

            int ret1 = nui_instance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
            // Zero from startDialog is success; any other code is reported as a failure, but the
            // engine stays initialized until stopASR.
            if (ret1 == 0) {
                invokeCallback(callback, true, "启动识成功");
            } else {
                invokeCallback(callback, false, "启动识别失败");
            }
        });

    }


    /**
     * The engine is stopped and released before the recorder. The file is flushed and closed last,
     * so the PCM file is complete before conversion. An exception here is printed and reported to
     * the callback as a failure.
     */
    public void stopASR(Context context, boolean isOk, UniJSCallback callback) {
        mHandler.post(() -> {
            try {
                // When initialize failed, mSDKInitialized stayed false, so stopDialog and release
                // are skipped, but the reference is still dropped below.
                if (nui_instance != null && mSDKInitialized) {
                    nui_instance.stopDialog();
                    nui_instance.release();
                }

                // Already null here if the engine's STATE_CLOSE event released the recorder.
                if (mAudioRecorder != null) {
                    mAudioRecorder.stop();
                    mAudioRecorder.release();
                    mAudioRecorder = null;
                }

                if (mRecordingAudioFile != null) {
                    // Closing the file before the delayed conversion ensures all written audio is
                    // on disk when PcmToWavUtil reads it.
                    mRecordingAudioFile.flush();
                    mRecordingAudioFile.close();
                    mRecordingAudioFile = null;
                }

                // Dropping the reference makes the next startASR build a new NativeNui.
                nui_instance = null;
                mSDKInitialized = false;

                // With isOk false the session is only torn down: no callback is made unless an
                // exception occurs, and the PCM file stays on disk.
                if (isOk) {
                    // The 200 ms delay on the main looper gives any resultText update from a late
                    // result event, already queued through runOnUiThread, time to run before
                    // resultText is read below.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> ((Activity) context).runOnUiThread(() -> {
                        if (!TextUtils.isEmpty(resultText)) {
                            // 音频转换逻辑
                            String pcmFilePath = currentRecordFilePath;
                            // currentRecordFilePath changes only when a new file is opened, so it
                            // names the file of the session just stopped; recorder_123.pcm becomes
                            // recorder_123.wav in the same folder.
                            String wavFilePath = pcmFilePath.replace(".pcm", ".wav");

                            File pcmFile = new File(pcmFilePath);
                            // A missing or empty PCM file is reported as a failure even when text
                            // was recognized.
                            if (!pcmFile.exists() || pcmFile.length() == 0) {
                                invokeCallback(callback, false, "录音文件不存在");
                                return;
                            }

                            boolean converted = PcmToWavUtil.convertPcmToWav(
                                    pcmFilePath,
                                    wavFilePath
                            );

                            if (converted) {
                                Log.i("转换成功", "文件地址：" + wavFilePath);
                                try {
                                    JSONObject data = new JSONObject();
                                    // voiceId is the report time in milliseconds, as a string.
                                    data.put("voiceId", String.valueOf(System.currentTimeMillis()));
                                    data.put("filePath", wavFilePath);
                                    data.put("text", resultText);

                                    invokeCallback(callback, true, "识别完成", data);
                                    // The text is cleared after a report, and also when a session starts.
                                    resultText = "";
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    invokeCallback(callback, false, "数据解析失败");
                                }
                            } else {
                                invokeCallback(callback, false, "音频转换失败");
                            }
                        } else {
                            // Nothing is converted when no text was recognized, and the PCM file
                            // is left in place.
                            invokeCallback(callback, false, "未识别到内容");
                        }
                    }), 200);
                }
            } catch (Exception e) {
                e.printStackTrace();
                invokeCallback(callback, false, "停止识别失败");
            }
        });
    }

    /**
     * Builds {"nls_config":{...},"service_type":4} for setParams. sample_rate and the pcm format
     * match the AudioRecord settings in startASR. If building fails, the empty string is passed on
     * instead.
     */
    private String genParams(String modeName) {
        String params = "";
        try {
            JSONObject nls_config = new JSONObject();
            nls_config.put("sr_format", "pcm");
            nls_config.put("model", modeName);
            nls_config.put("sample_rate", 16000);
            nls_config.put("semantic_punctuation_enabled", true); //开启语义

            JSONObject parameters = new JSONObject();
            parameters.put("nls_config", nls_config);
            parameters.put("service_type", 4);

            params = parameters.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Parameters for startDialog; apikey is the only field set.
     */
    private String genDialogParams() {
        String params = "";
        try {
            // params 存放所有的定制化参数
            JSONObject parameters = new JSONObject();
            parameters.put("apikey", "YOUR_API_KEY");

            params = parameters.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }


    /**
     * Init parameters for initialize: service address, debug folder with WAV saving on, log files
     * capped at 50 * 1024 * 1024 = 52428800 bytes, and track logging at LOG_LEVEL_NONE, given as
     * its int value in string form.
     */
    private String genInitParams(String workpath) {
        String str = "";
        try {
            JSONObject object = new JSONObject();
            object.put("device_id", "empty_device_id");
            object.put("url", "wss://dashscope.aliyuncs.com/api-ws/v1/inference");
            object.put("save_wav", "true");
            object.put("debug_path", workpath);

            object.put("max_log_file_size", 50 * 1024 * 1024);
            object.put("log_track_level", String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE)));
            object.put("service_mode", "1");

            str = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Same report without a data field.
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message) {
        invokeCallback(callback, success, message, null);
    }

    /**
     * Sends {"success", "message", optional "data"} to the JS side; a null callback makes this do
     * nothing, and data is left out when null. If building the object fails, the callback gets a
     * plain string instead.
     */
    private static void invokeCallback(UniJSCallback callback, boolean success, String message, JSONObject data) {
        if (callback == null) return;
        try {
            JSONObject response = new JSONObject();
            response.put("success", success);
            response.put("message", message);
            if (data != null) {
                response.put("data", data);
            }
            callback.invoke(response);
        } catch (JSONException e) {
            callback.invoke("回调处理失败");
            Log.e(TAG, "回调处理失败: " + e.getMessage());
        }
    }

    /**
     * Deletes only the latest PCM file; the WAV made from it has a different name and is kept.
     */
    public void deleteCurrentRecordFile() {
        if (currentRecordFilePath == null) {
            return;
        }
        File file = new File(currentRecordFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    // 获取并删除所有录音文件夹的方法
    public boolean deleteAllRecordFolder() {

        // Removes direct children only, so a child that is itself a non-empty folder stays and
        // makes the final delete return false. The next session's audio callback recreates the
        // folder before opening a file.
        File recordFolder = new File(recordFolderPath);
        if (!recordFolder.exists()) {
            return true; // 文件夹已不存在，视为成功
        }

        // 删除所有文件
        if (recordFolder.isDirectory()) {
            File[] children = recordFolder.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
        }

        // 删除文件夹本身
        return recordFolder.delete();
    }

}
