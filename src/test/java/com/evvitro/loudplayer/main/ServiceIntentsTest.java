/*
 * Starts a three-song library playing in @Before, then sends each test's intents to PlayerService
 * and checks both the engine's state and what its media session reports through a
 * MediaControllerCompat. Every intent goes through send, which addresses the service explicitly
 * and advances the clock 200 ms so it is handled before the asserts. The last test destroys the
 * service and starts a new host to check that saved state survives.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.playback.session.AudioPlayer;
import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.acsp.OptiPlayer.Status;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The intents the notification, widgets and headsets send the service, and the state it keeps between runs. */
@RunWith(RobolectricTestRunner.class)
public class ServiceIntentsTest {
    private static final String MUSIC = "com.evvitro.loudplayer.music.";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LoudPlayerHost host;
    private AudioPlayer player;
    private MediaControllerCompat controller;

    @Before
    public void playLibrary() throws Exception {
        TestMusic.library(tmp.newFolder("music"),
                "Rock/Band/Album/01 One", "Rock/Band/Album/02 Two", "Rock/Band/Album/03 Three");
        host = new LoudPlayerHost();
        // The type and item id select what to play; the library must exist before the host so the
        // service can find the songs.
        send(new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TYPE", 2).putExtra(MUSIC + "MUSIC_ITEM_ID", -2L));
        player = host.service.getPlayer();
        // The controller reads the session's state and metadata, which are checked alongside the
        // engine.
        controller = new MediaControllerCompat(host.app, host.service.getSessionToken());
        host.advance(1000);
    }

    private void send(Intent intent) {
        // setClass makes each intent explicit, so the service receives it whatever its action.
        host.start(intent.setClass(host.app, PlayerService.class));
        host.advance(200);
    }

    private int sessionState() {
        return controller.getPlaybackState().getState();
    }

    private String sessionTitle() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void togglePlayAndStopMusic() {
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        send(new Intent(MUSIC + "TOGGLE_PLAY_MUSIC"));
        assertEquals(Status.STOPPED, player.getStatus());
        // The engine's STOPPED status is shown in the session as paused, not stopped.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());

        send(new Intent(MUSIC + "TOGGLE_PLAY_MUSIC"));
        assertEquals(Status.PLAYING, player.getStatus());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        send(new Intent(MUSIC + "STOP_MUSIC"));
        assertEquals(Status.STOPPED, player.getStatus());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
    }

    @Test
    public void nextAndPrevMusic() {
        // Titles are checked through the session metadata, so track changes must be published
        // there too.
        assertEquals("1-One", sessionTitle());
        send(new Intent(MUSIC + "NEXT_MUSIC"));
        host.advance(2500);
        assertEquals(1, player.getCurrentFileIndex());
        assertEquals("2-Two", sessionTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        send(new Intent(MUSIC + "PREV_MUSIC")); // within the first 3 s: the track before
        host.advance(2500);
        assertEquals(0, player.getCurrentFileIndex());
        assertEquals("1-One", sessionTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    @Test
    public void setRandomAndSetRepeat() {
        send(new Intent(MUSIC + "ACTION_SET_RANDOM").putExtra(MUSIC + "MUSIC_RANDOM", true));
        assertTrue(player.isRandomMode());
        assertEquals(3, player.getFilesCount());
        send(new Intent(MUSIC + "ACTION_SET_RANDOM").putExtra(MUSIC + "MUSIC_RANDOM", false));
        assertFalse(player.isRandomMode());

        // The repeat extra carries the engine enum's integer value, not its name.
        send(new Intent(MUSIC + "ACTION_SET_REPEAT").putExtra(MUSIC + "MUSIC_REPEAT", RepeatMode.REPEAT_ONE.swigValue()));
        assertEquals(RepeatMode.REPEAT_ONE, player.getRepeatMode());
        send(new Intent(MUSIC + "ACTION_SET_REPEAT").putExtra(MUSIC + "MUSIC_REPEAT", RepeatMode.REPEAT_NONE.swigValue()));
        assertEquals(RepeatMode.REPEAT_NONE, player.getRepeatMode());
    }

    @Test
    public void setTimeSeeksAndATimePastTheEndIsIgnored() {
        send(new Intent(MUSIC + "ACTION_SET_TIME").putExtra(MUSIC + "MUSIC_TIME", 6.0));
        // After the seek, 200 ms in send and 300 ms here pass, so the time is about 6.5 s, inside
        // the 6 to 7 s window.
        host.advance(300); // the next progress report
        assertTrue(player.getCurrentTime() >= 6 && player.getCurrentTime() < 7);

        send(new Intent(MUSIC + "ACTION_SET_TIME").putExtra(MUSIC + "MUSIC_TIME", 12.0)); // the song lasts 10 s
        // The 12 s seek is past the song's end and is ignored: 200 ms more puts the time near 6.7
        // s, below 7.5, on the same song.
        assertTrue(player.getCurrentTime() < 7.5);
        assertEquals(0, player.getCurrentFileIndex());
        assertEquals(Status.PLAYING, player.getStatus());
    }

    @Test
    public void stoppingSavesTheStateAndANewServiceRestoresIt() {
        send(new Intent(MUSIC + "NEXT_MUSIC"));
        host.advance(2500);
        send(new Intent(MUSIC + "ACTION_SET_TIME").putExtra(MUSIC + "MUSIC_TIME", 4.0));
        send(new Intent(MUSIC + "ACTION_SET_REPEAT").putExtra(MUSIC + "MUSIC_REPEAT", RepeatMode.REPEAT_ONE.swigValue()));
        send(new Intent(MUSIC + "ACTION_SET_RANDOM").putExtra(MUSIC + "MUSIC_RANDOM", true));
        String song = player.getCurrentFilePath();
        send(new Intent(MUSIC + "STOP_MUSIC"));
        // The stop position is read after stopping, so the restored time must be at or just after
        // it.
        double stoppedAt = player.getCurrentTime();
        assertTrue(host.app.getSharedPreferences("PlayerServiceState", 0).getBoolean("IsSaved", false));

        // Destroying the old service and building a new host puts the restore on the saved-state
        // path.
        host.service.onDestroy(); // the process ends; a new service starts (as on a headset's play key)
        host = new LoudPlayerHost();
        player = host.service.getPlayer();
        send(new Intent(MUSIC + "TOGGLE_PLAY_MUSIC"));
        host.advance(1000);
        assertEquals(song, player.getCurrentFilePath());
        assertTrue(player.isPlaying());
        // Playback runs about 1.2 s after the restore (200 ms in send plus 1000 ms), which fits
        // inside the 1.5 s allowance.
        assertTrue(player.getCurrentTime() >= stoppedAt && player.getCurrentTime() < stoppedAt + 1.5);
        assertEquals(RepeatMode.REPEAT_ONE, player.getRepeatMode());
        assertTrue(player.isRandomMode());
        assertEquals(3, player.getFilesCount());
    }
}
