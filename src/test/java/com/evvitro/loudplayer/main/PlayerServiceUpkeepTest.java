/*
 * Drives the player service through Robolectric to check its upkeep: resetting preferences,
 * terminating, reacting to headset plugs and audio focus, showing the long toast as a snackbar,
 * and recovering after repeated crashed plays. Most tests build a small music library in a
 * temporary folder, start the service through LoudPlayerHost with an intent, and advance the
 * host's clock so queued work runs before asserting. Saved state is read straight from the named
 * SharedPreferences files the service writes, so these tests also pin those file and key names.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import app.playback.session.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceUpkeepTest {
    /**
     * Every action and extra key is this prefix plus a name, such as MUSIC + "STOP_MUSIC".
     */
    private static final String MUSIC = "com.evvitro.loudplayer.music.";
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A library of one album and a service playing it. */
    private LoudPlayerHost playing() throws IOException {
        // The two songs must exist before the host is created, because the service reads the
        // library when it starts.
        TestMusic.library(folder.getRoot(), "Rock/Band/Album/01 One", "Rock/Band/Album/02 Two");
        LoudPlayerHost host = new LoudPlayerHost();
        // CAN_AUTOSTART alone starts playback here, and the one-second advance gives the player
        // time to start.
        host.start(new Intent(MUSIC + "CAN_AUTOSTART"));
        host.advance(1000);
        assertTrue(host.service.getPlayer().isPlaying());
        return host;
    }

    @Test
    public void resetPrefsClearsThemWritesTheDefaultsAndRelaunchesThePlayer() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Both stores are written before the host exists, so the new service starts with these
        // values.
        settings.edit().putBoolean("grey_cover", true).commit();
        app.getSharedPreferences("PlayerServiceEq", 0).edit().putInt("AmpMode", 3).commit();
        LoudPlayerHost host = new LoudPlayerHost();
        host.advance(100);
        // The stored mode 3 is read back as AMP_MAX, which shows the service reads this file at
        // start.
        assertEquals(OptiPlayer.AmpMode.AMP_MAX, host.service.getPlayer().getAmpMode());

        // The reset is sent as a start intent to the same running service, not to a new one.
        host.start(new Intent(MUSIC + "ACTION_RESET_PREFS"));
        host.advance(100);
        assertFalse(settings.contains("grey_cover"));
        assertFalse(app.getSharedPreferences("PlayerServiceEq", 0).contains("AmpMode"));
        // After the reset the engine is back on its default mode, AMP_LOUD, rather than the stored
        // one.
        assertEquals(OptiPlayer.AmpMode.AMP_LOUD, host.service.getPlayer().getAmpMode());
        // The reset also marks the app as already started in the activity's store.
        assertTrue(app.getSharedPreferences("MainActivityPrefs", 0).getBoolean("AlreadyStarted", false));
        // The relaunch is taken from the application's queue of started activities, so it must be
        // the next one started after the reset.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(MUSIC + "ACTION_RESTART", relaunch.getAction());
        assertEquals(app.getString(R.string.preferences_reset), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terminateStopsSavesAndStopsTheService() throws IOException {
        LoudPlayerHost host = playing();
        String song = host.service.getPlayer().getCurrentFilePath();

        host.start(new Intent(MUSIC + "ACTION_TERMINATE"));
        host.advance(100);
        // Terminating stops the engine first; the saved song below must match the one captured
        // before the intent.
        assertTrue(host.service.getPlayer().isStopped());
        SharedPreferences state = host.app.getSharedPreferences("PlayerServiceState", 0);
        assertTrue(state.getBoolean("IsSaved", false));
        assertEquals(song, state.getString("SongName", null));
        // The service must both stop itself and leave the foreground; either on its own fails the
        // test.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aHeadsetPlugStartsThePlayerAndAnUnplugStopsIt() throws IOException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast is delivered again to any receiver registered later, so the service
        // starts believing the headset is unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        LoudPlayerHost host = playing();
        host.start(new Intent(MUSIC + "STOP_MUSIC"));
        host.advance(100);
        assertFalse(host.service.getPlayer().isPlaying());

        // Plugging the headset in restarts a stopped player; the 500 ms advance covers the delay
        // before play begins.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.advance(500);
        assertTrue(host.service.getPlayer().isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.advance(100);
        assertFalse(host.service.getPlayer().isPlaying());
    }

    @Test
    public void theLongToastShowsAsASnackbarOnTheResumedActivityUntilStopped() throws InterruptedException {
        LoudPlayerHost host = new LoudPlayerHost();
        PlayerActivity activity = host.launch(null).get();

        BasePlayerService.sendLongToast(activity, "Still loading");
        TextView snackbar = null;
        // Real sleeps are needed because the snackbar is posted from another thread; at most 50
        // rounds of 100 ms give it five seconds.
        for (int wait = 0; wait < 50 && snackbar == null; wait++) { // the service's toast thread shows it after a second
            Thread.sleep(100);
            // Each round drains the main looper so that anything the toast thread posted is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
            snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        }
        assertEquals("Still loading", snackbar.getText().toString());
        assertTrue(snackbar.isShown());

        // Stopping the toast removes the snackbar view itself, so its text view is gone and not
        // merely hidden.
        BasePlayerService.sendStopLongToast(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void losingAudioFocusStopsThePlayerAndRegainingItRestartsIt() throws IOException {
        LoudPlayerHost host = playing();
        // The listener is taken from the last focus request the service made, so calling it acts
        // as the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A permanent loss of focus stops playback; regaining focus starts it again after half a
        // second.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.advance(100);
        assertFalse(host.service.getPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.advance(500);
        assertTrue(host.service.getPlayer().isPlaying());
    }

    @Test
    public void moreThanFiveCrashedPlaysGiveAWarningAndAShuffleInsteadOfTheSavedSong() throws IOException {
        TestMusic.library(folder.getRoot(), "Rock/Band/Album/01 One", "Rock/Band/Album/02 Two");
        LoudPlayerHost first = new LoudPlayerHost();
        // The first run plays a chosen album by type and item id, so random mode stays off.
        first.start(new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TYPE", 1).putExtra(MUSIC + "MUSIC_ITEM_ID", 1L));
        first.advance(1000);
        assertFalse(first.service.getPlayer().isRandomMode());
        SharedPreferences state = first.app.getSharedPreferences("PlayerServiceState", 0);
        state.edit().putInt("PlayingCrash", 6).commit(); // six plays started and never stopped

        LoudPlayerHost next = new LoudPlayerHost();
        // The second host is a new service start, and it reads the crash count written above.
        next.start(new Intent(MUSIC + "CAN_AUTOSTART"));
        next.advance(1000);
        assertEquals(next.app.getString(R.string.playing_crash_warn), ShadowToast.getTextOfLatestToast());
        AudioPlayer player = next.service.getPlayer();
        // Instead of resuming the saved song, the service warns and plays the library in random
        // order.
        assertTrue(player.isRandomMode());
        assertTrue(player.isPlaying());
    }
}
