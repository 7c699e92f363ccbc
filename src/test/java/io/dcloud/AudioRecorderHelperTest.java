package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static ShadowMediaPlayer.State playerState(AudioRecorderHelper helper) throws Exception {
        Field player = AudioRecorderHelper.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) player.get(helper);
        return mediaPlayer == null ? null : shadowOf(mediaPlayer).getState();
    }

    @Test
    public void recordsPlaysAndDeletesRecordings() throws Exception {
        AudioRecorderHelper helper = new AudioRecorderHelper(app);
        helper.startRecording();
        assertEquals(AudioRecorderHelper.STATE_RECORDING, helper.getCurrentState());
        String path = helper.stopRecording();
        assertEquals(AudioRecorderHelper.STATE_IDLE, helper.getCurrentState());
        assertEquals(helper.getLastAudioPath(), path);
        assertTrue(path.matches(".*/Recorder/recorder_\\d+\\.m4a"));

        // Robolectric's recorder writes nothing: the player gets a file of that name to play
        Files.write(new File(path).toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        helper.playAudio(path);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(helper));
        helper.pausePlay();
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState(helper));
        helper.resumePlay();
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(helper));
        helper.stopPlay();
        assertEquals(null, playerState(helper));
        helper.release();

        assertTrue(helper.deleteAllRecordFolder());
        assertFalse(new File(path).getParentFile().exists());
        helper.startRecording();
        assertTrue(new File(path).getParentFile().exists());
    }

    @Test
    public void cancelRemovesTheRecording() throws Exception {
        AudioRecorderHelper helper = new AudioRecorderHelper(app);
        helper.startRecording();
        File recording = new File(helper.getLastAudioPath());
        Files.write(recording.toPath(), new byte[]{1});
        helper.cancelRecording();
        assertFalse(recording.exists());
        assertEquals(AudioRecorderHelper.STATE_IDLE, helper.getCurrentState());
    }

    /** A device's recorder when it is stopped before any audio came in. */
    @Implements(MediaRecorder.class)
    public static class NoAudioYet extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = NoAudioYet.class)
    public void stopOrCancelRightAfterStartReleasesTheRecorderAndDropsTheFile() throws Exception {
        AudioRecorderHelper helper = new AudioRecorderHelper(app);
        Field recorderField = AudioRecorderHelper.class.getDeclaredField("mediaRecorder");
        recorderField.setAccessible(true);
        for (boolean cancel : new boolean[]{false, true}) {
            helper.startRecording();
            MediaRecorder recorder = (MediaRecorder) recorderField.get(helper);
            File recording = new File(helper.getLastAudioPath());
            Files.write(recording.toPath(), new byte[]{1});
            if (cancel) {
                helper.cancelRecording();
            } else {
                assertEquals("", helper.stopRecording());
            }
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            assertFalse(recording.exists());
        }
    }
}
