/*
 * Records microphone audio to timestamped AAC files in an MPEG-4 container, in a Recorder folder
 * under the app's external Music files directory or, failing that, its internal files directory,
 * and plays a file back through MediaPlayer. A recording runs from startRecording to either
 * stopRecording, which keeps the file and returns its path, or cancelRecording, which deletes it;
 * both reset the state to idle. The recorder and player are separate fields, each nulled after
 * release, and release frees both. currentRecordFilePath is overwritten on each start, so
 * getLastAudioPath and file deletion act on the latest recording.
 */
package io.dcloud;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class AudioRecorderHelper {
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private String currentRecordFilePath;
    private Context context;
    private String recordFolderPath;

    // 录音状态常量
    public static final int STATE_IDLE = 0;       // 空闲状态
    public static final int STATE_RECORDING = 1;  // 录制中
    public static final int STATE_PAUSED = 2;     // 已暂停

    private int currentState = STATE_IDLE;        // 录音状态
    private boolean isPlaying = false;            // 播放状态

    public AudioRecorderHelper(Context context) {
        // Keeping the application context rather than the one passed in means this helper does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        // 获取应用专属目录（外部存储）
        this.recordFolderPath = getRecordFolderPath();
        // 创建录音文件夹
        createRecordFolder();
    }

    /**
     * 获取录音文件夹路径（应用专属外部存储）
     */
    private String getRecordFolderPath() {
        // 应用私有目录，无需动态权限，卸载后自动删除
        File externalDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (externalDir != null) {
            // The trailing slash lets a file name be appended directly to this path.
            return externalDir.getAbsolutePath() + "/Recorder/";
        } else {
            // 若外部存储不可用，使用内部存储
            return context.getFilesDir().getAbsolutePath() + "/Recorder/";
        }
    }

    /**
     * 创建录音文件夹（不存在则创建）
     */
    private void createRecordFolder() {
        File folder = new File(recordFolderPath);
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders; its result is not checked.
            folder.mkdirs();
        }
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        try {
            // 生成唯一文件名（避免覆盖）
            String fileName = "recorder_" + System.currentTimeMillis() + ".m4a";
            currentRecordFilePath = recordFolderPath + fileName;
            createRecordFolder(); // deleteAllRecordFolder may have removed it

            // A new recorder for each recording; MediaRecorder needs this setter order: source,
            // then format, then encoder and output file, then prepare and start.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(currentRecordFilePath);

            mediaRecorder.prepare();
            mediaRecorder.start();
            currentState = STATE_RECORDING;
        } catch (IOException e) {
            // On a prepare failure the recorder is released and nulled, and currentState keeps its
            // earlier value.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * 取消录制（不保存当前文件，仅删除）
     */
    public void cancelRecording() {
        // State is reset before stop, so it reads idle even when stop throws.
        currentState = STATE_IDLE;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; the
            // catch then releases the recorder and still deletes the file.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            deleteCurrentRecordFile(); // 取消时删除文件
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                deleteCurrentRecordFile();
            }
        }
    }


    public String stopRecording() {
        currentState = STATE_IDLE;
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            return currentRecordFilePath; // 返回当前录制的文件路径
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is released, the broken file is deleted, and this returns
            // an empty string, never null.
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
                deleteCurrentRecordFile();
            }
            return "";
        }
    }

    /**
     * 删除当前录制的文件（取消时调用）
     */
    private void deleteCurrentRecordFile() {
        // Acts on the path set by the most recent startRecording.
        File currentFile = new File(currentRecordFilePath);
        if (currentFile.exists()) {
            currentFile.delete();
        }
    }


    /**
     * 删除整个录音文件夹（包括所有录音文件）
     * @return 是否删除成功
     */
    public boolean deleteAllRecordFolder() {
        File folder = new File(recordFolderPath);
        if (!folder.exists()) {
            return true; // 文件夹不存在，视为删除成功
        }
        // 先删除文件夹下所有文件，再删除文件夹本身
        if (folder.isDirectory()) {
            // Only the top level is listed and deleted entry by entry; a nested folder that is not
            // empty stays, and then folder.delete() returns false.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
        return folder.delete();
    }

    /**
     * 播放录音（使用传入的文件路径）
     * @param audioPath 录音文件的完整路径
     */
    public void playAudio(String audioPath) {
        // Releasing any earlier player first keeps at most one MediaPlayer alive.
        stopPlay(); // 停止之前的播放

        try {
            mediaPlayer = new MediaPlayer();
            // 设置文件路径（传入的audioPath）
            mediaPlayer.setDataSource(audioPath);
            // prepare is synchronous, so start can follow at once.
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;

            // On natural end the player is released and nulled, after which pausePlay and
            // resumePlay do nothing until playAudio runs again.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                releasePlayer();
            });
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlay() {
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
        }
    }

    /**
     * 继续播放
     */
    public void resumePlay() {
        // Resumes only a player that exists and is paused; after completion mediaPlayer is null,
        // so this does nothing.
        if (mediaPlayer != null && !isPlaying) {
            mediaPlayer.start();
            isPlaying = true;
        }
    }

    /**
     * 停止播放
     */
    public void stopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            isPlaying = false;
            releasePlayer();
        }
    }

    /**
     * 释放播放资源
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 获取当前录音状态
     */
    public int getCurrentState() {
        return currentState;
    }

    /**
     * 释放录制和播放资源
     */
    public void release() {
        // release skips stop(), and currentState and the recording file are left as they are.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        releasePlayer();
    }

    // 获取录制的音频文件路径
    public String getLastAudioPath() {
        return currentRecordFilePath;
    }
}
