package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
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
        assertTrue(path.matches(".*/Recorder/recorder_\\d+\\.mp3"));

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
}
