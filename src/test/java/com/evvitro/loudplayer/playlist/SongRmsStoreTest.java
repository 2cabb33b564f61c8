package com.evvitro.loudplayer.playlist;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.playback.session.AudioPlayer;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.MediaStoreProvider;
import com.evvitro.loudplayer.host.TestMusic;
import com.evvitro.loudplayer.main.PlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Each song's max level, kept between plays so that the amplifier knows how loud the song is from its start. */
@RunWith(RobolectricTestRunner.class)
public class SongRmsStoreTest {
    private static final String MUSIC = "com.evvitro.loudplayer.music.";
    /**
     * The media-store URI of the library's only track, id 1.
     */
    private static final String SONG = "content://media/external/audio/media/1";
    /**
     * This is the RMS of a sine of amplitude 0.5: 0.5 / 1.414 ≈ 0.354.
     */
    private static final double SINE_RMS = 0.5 / Math.sqrt(2); // the level of the library's tracks

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File music;
    private SongRmsStore store;

    @Before
    public void library() throws Exception {
        music = tmp.newFolder("music");
        TestMusic.library(music, "Rock/Band/Album/01 One");
        // The store uses the same application as the hosts, so values saved here are the ones the
        // service reads.
        store = new SongRmsStore(RuntimeEnvironment.getApplication());
    }

    /** Plays the library as the activity asks the service to, for this long. */
    private AudioPlayer play(LoudPlayerHost host, long millis) {
        host.start(new Intent(MUSIC + "PLAY_MUSIC").setClass(host.app, PlayerService.class)
                .putExtra(MUSIC + "MUSIC_TYPE", 2).putExtra(MUSIC + "MUSIC_ITEM_ID", -2L));
        host.advance(millis);
        return host.service.getPlayer();
    }

    @Test
    public void openingASongLoadsItsSavedMaxLevel() {
        store.saveMaxRms(SONG, 0.8); // a loud song: the amplifier adds nothing from the start
        AudioPlayer player = play(new LoudPlayerHost(), 1000);
        assertEquals(SONG, player.getCurrentFilePath());
        // After 1 s the amplifier adds nothing, so the saved 0.8 was in use from the opening
        // rather than measured.
        assertEquals(0.0, player.getAmpliLevel(), 0.001);
    }

    @Test
    public void theLevelMeasuredWhilePlayingIsSavedWhenHigher() {
        LoudPlayerHost host = new LoudPlayerHost();
        // 3 s of playback to measure the level; the stop that follows is what saves it.
        play(host, 3000);
        host.start(new Intent(MUSIC + "STOP_MUSIC").setClass(host.app, PlayerService.class));
        host.advance(200);
        // The measured level, about 0.354, is stored.
        assertEquals(SINE_RMS, store.getMaxRms(SONG), 0.01);

        store.saveMaxRms(SONG, 0.1); // a lower level does not replace it
        assertEquals(SINE_RMS, store.getMaxRms(SONG), 0.01);
        store.saveMaxRms(SONG, 0.6);
        // A higher level replaces the stored one.
        assertEquals(0.6, store.getMaxRms(SONG), 0.001);
    }

    @Test
    public void aChangedFileDropsTheOldValue() throws Exception {
        store.saveMaxRms(SONG, 0.6);
        TestMusic.wav(new File(music, "Rock/Band/Album/01 One.wav"), 12, 0.1); // replaced by another take
        // The media store is rebuilt over the changed file, so the 0.6 saved for the old file no
        // longer applies.
        MediaStoreProvider.install(music);

        // Nothing is kept for the new file yet, so its level reads 0.
        assertEquals(0.0, store.getMaxRms(SONG), 0.0);
        store.saveMaxRms(SONG, 0.05); // the new file's level is kept, lower as it is
        // Kept even though it is below the dropped 0.6.
        assertEquals(0.05, store.getMaxRms(SONG), 0.0);
    }
}
