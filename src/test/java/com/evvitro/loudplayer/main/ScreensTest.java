/*
 * Checks the player screen end to end: the sound controls reaching the engine and being stored,
 * separate settings for surround and car mode, the cover view's drawing and touch gestures, help
 * and news pages, the licence-try counter, and touches on sound bars that leave levels unchanged.
 * Each test launches PlayerActivity through LoudPlayerHost, works its widgets or sends raw touch
 * events, then advances the host's clock so the service applies the change before the player's
 * state is read. Helpers simulate a seek-bar drag, a timed swipe, and read the colour at a
 * bitmap's centre, which stands in for what the cover shows.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evvitro.acsp.OptiPlayer;
import com.google.android.material.navigation.NavigationView;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.playback.session.AudioPlayer;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the cover tests compare colour by
 * colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Moves a bar as a finger does: the bar reports each move from the user, then the release. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress on its own reports the change as not from the user, so the listener is
        // called again with fromUser true, as a finger would.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static void assertSoundSettings(AudioPlayer player) {
        assertEquals(OptiPlayer.AmpMode.AMP_MAX, player.getAmpMode());
        // The gain bar dragged to 50 is expected to give an amplifier level of -20.
        assertEquals(-20, player.getAmpLevel(), 0.01);
        assertEquals(OptiPlayer.BassBoostMode.BASS_HIQUALITY, player.getBassBoost());
        // Dragging the bass bar to 0 is expected to give a bass boost level of 1.
        assertEquals(1, player.getBassBoostLevel(), 0.01);
        assertTrue(player.isEqualizerOn());
        assertEquals(4, player.getEqualizerLevel(0), 0.01); // the Rock preset's first band...
        assertEquals(12, player.getEqualizerLevel(3), 0.01); // ...and the band moved
    }

    @Test
    public void soundSettingsReachTheEngineAndANewServiceReadsThemBack() {
        LoudPlayerHost host = new LoudPlayerHost();
        ActivityController<PlayerActivity> controller = host.launch(null);
        PlayerActivity activity = controller.get();
        Spinner presets = activity.findViewById(R.id.eq_preset);
        SeekBar bassLevel = activity.findViewById(R.id.bass_level);
        SeekBar middleBand = activity.findViewById(R.id.eq_middle_seek);
        // The bass level bar starts disabled and is enabled only once a bass mode is chosen below.
        assertFalse(bassLevel.isEnabled());
        assertEquals(activity.getString(R.string.Bass), presets.getItemAtPosition(1));

        ((Spinner) activity.findViewById(R.id.gain_mode)).setSelection(3);
        drag(activity.findViewById(R.id.gain), 50);
        ((SwitchCompat) activity.findViewById(R.id.gain_enabler)).setChecked(false);
        ((Spinner) activity.findViewById(R.id.bass_mode)).setSelection(2);
        ((SwitchCompat) activity.findViewById(R.id.equalizer_enabler)).setChecked(true);
        presets.setSelection(2);
        host.advance(200);
        assertTrue(bassLevel.isEnabled());
        // The bar positions pin two points of the band mapping: progress 42 is -2 dB, and progress
        // 100 below is 12 dB.
        assertEquals(42, middleBand.getProgress()); // the Rock preset's -2 dB
        drag(bassLevel, 0);
        drag(middleBand, 100);
        host.advance(200);
        // Turning the gain switch off removes the amplifier and disables its mode spinner, yet the
        // chosen mode and level are still kept.
        assertFalse(host.service.getPlayer().hasAmplifier());
        assertFalse(activity.findViewById(R.id.gain_mode).isEnabled());
        assertSoundSettings(host.service.getPlayer());

        // The settings are read back only after the activity pauses.
        controller.pause();
        // A second host starts a fresh service; it must load the same values from storage, not
        // share the first service's state.
        AudioPlayer next = new LoudPlayerHost().service.getPlayer();
        host.advance(100);
        assertSoundSettings(next);
    }

    @Test
    public void surroundAndCarModeUseTheirOwnSettings() {
        LoudPlayerHost host = new LoudPlayerHost();
        ActivityController<PlayerActivity> controller = host.launch(null);
        PlayerActivity activity = controller.get();
        Spinner presets = activity.findViewById(R.id.eq_preset);
        presets.setSelection(4);
        host.advance(200);
        ((SwitchCompat) activity.findViewById(R.id.surround)).setChecked(true);
        presets.setSelection(3);
        host.advance(200);
        controller.pause();
        assertEquals(4, host.app.getSharedPreferences("PlayerServiceEq", 0).getInt("EqPreset", -1));
        assertEquals(3, host.app.getSharedPreferences("PlayerServiceEqAuto", 0).getInt("EqPreset", -1));

        // Car mode is on before the next host starts, so its service reads the auto file's preset
        // 3 and the screen shows surround on.
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        LoudPlayerHost car = new LoudPlayerHost();
        car.advance(100);
        assertEquals(3, car.service.getPlayer().getEqPreset());
        assertTrue(((SwitchCompat) car.launch(null).get().findViewById(R.id.surround)).isChecked());
    }

    /** A finger goes down on the view, moves by (dx, dy) in 100 ms and leaves it: a fling, or a long press when held. */
    private static void swipe(LoudPlayerHost host, View view, float dx, float dy, long holdMs) {
        // All three events share one down time; only the hold before the move decides between a
        // long press and a fling.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 200, 0));
        host.advance(holdMs);
        long now = SystemClock.uptimeMillis();
        // The move goes halfway, 50 ms later, and the lift reaches the full offset after 100 ms,
        // so a 200 px offset is a fast stroke.
        view.dispatchTouchEvent(MotionEvent.obtain(down, now + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 200 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, now + 100, MotionEvent.ACTION_UP, 100 + dx, 200 + dy, 0));
        host.advance(100);
    }

    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The colour the cover shows at its centre: the red art of album "Art", else the default cover. */
    private static int coverOf(BasePlayerService service) {
        // Album Art has the red cover image; any other album falls back to the service's default
        // art.
        return "Art".equals(service.getAlbum()) ? Color.RED : center(service.getDefaultArt());
    }

    @Test
    public void theCoverShowsTheSongArtFollowsTheEngineLevelsAndItsGesturesDriveThePlayer() throws IOException {
        // A solid red 64 by 48 PNG is written into the Art album's folder before the library is
        // built.
        Bitmap art = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        new File(folder.getRoot(), "Rock/Band/Art").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "Rock/Band/Art/cover.png"))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestMusic.library(folder.getRoot(), "Rock/Band/Art/01 One", "Rock/Band/Plain/01 Two");
        LoudPlayerHost host = new LoudPlayerHost();
        ActivityController<PlayerActivity> controller = host.launch(null);
        PlayerActivity activity = controller.get();
        AudioPlayer player = host.service.getPlayer();
        CoverWarpView cover = activity.findViewById(R.id.coverSurface);
        LoudPlayerHost.BitmapSurface surface = host.createSurface(cover);
        host.advance(1000);
        // More than 20 frames in one second shows the cover view keeps redrawing.
        assertTrue(surface.frames > 20);
        assertEquals(coverOf(host.service), center(surface.bitmap));

        // A one-second hold with no movement is a long press, and it turns the animation off.
        swipe(host, cover, 0, 0, 1000);
        assertEquals(activity.getString(R.string.disabled_animation), ShadowToast.getTextOfLatestToast());
        int frames = surface.frames;
        host.advance(1000);
        // The frame count stays the same over a further second while the animation is off.
        assertEquals(frames, surface.frames);
        swipe(host, cover, 0, 0, 1000);
        assertEquals(activity.getString(R.string.enabled_animation), ShadowToast.getTextOfLatestToast());

        int index = player.getCurrentFileIndex();
        int shown = center(surface.bitmap);
        // With two songs the index flips between 0 and 1, so a left fling moves to 1 - index; 2.5
        // s lets the change finish.
        swipe(host, cover, -200, 0, 0);
        host.advance(2500);
        assertEquals(1 - index, player.getCurrentFileIndex());
        assertTrue(player.isPlaying());
        // The new song is in the other album, so the centre colour must differ and match that
        // album's cover.
        assertNotEquals(shown, center(surface.bitmap));
        assertEquals(coverOf(host.service), center(surface.bitmap));
        swipe(host, cover, 200, 0, 0);
        host.advance(2500);
        assertEquals(index, player.getCurrentFileIndex());
        // A downward fling stops playback, and the check runs without advancing the clock.
        swipe(host, cover, 0, 200, 0);
        assertFalse(player.isPlaying());

        // An upward fling hides the controls; they come back after a pause, resume and 61 s of
        // idle time.
        swipe(host, cover, 0, -200, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        controller.pause().resume();
        host.advance(61000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());

        String other = "Art".equals(host.service.getAlbum()) ? "Plain" : "Art"; // song 1 is in album Art, song 2 in Plain
        // The intent reaches the running activity through newIntent, not through a new launch.
        controller.newIntent(new Intent("com.evvitro.loudplayer.music.PLAY_MUSIC")
                .putExtra("com.evvitro.loudplayer.music.MUSIC_TYPE", 2)
                .putExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", other.equals("Art") ? 1L : 2L));
        host.advance(1000);
        assertEquals(other, host.service.getAlbum());
        Bitmap shownNow = Bitmap.createBitmap(surface.bitmap.getWidth(), surface.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the cover into a fresh bitmap checks what the view would show now, without
        // waiting for a surface frame.
        cover.drawCover(new Canvas(shownNow), 0);
        assertEquals(coverOf(host.service), center(shownNow));
    }

    /** The page the next HelpActivity started shows, or null when none was started. */
    private static String nextHelpPage(LoudPlayerHost host) {
        Intent intent;
        // Started activities are consumed from the queue until a HelpActivity appears; the others
        // are dropped.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(HelpActivity.class.getName())) {
                HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
                // The page is the first child of the content view, and its text is the page's
                // first child.
                ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
                return ((TextView) page.getChildAt(0)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void helpShowsOnTheFirstStartNewsOnceAndTheDrawerTheFullVersionPage() {
        LoudPlayerHost host = new LoudPlayerHost();
        PlayerActivity activity = host.launch(null).get();
        // The first launch opens the help page; the second opens nothing, so help shows once.
        assertEquals(activity.getString(R.string.help_text), nextHelpPage(host));
        host.launch(null);
        assertNull(nextHelpPage(host));

        // Resetting the stored LatestNewsID to 0 makes the next launch show the news page, and
        // only once.
        host.app.getSharedPreferences("MainActivityPrefs", 0).edit().putInt("LatestNewsID", 0).commit();
        host.launch(null);
        assertEquals(activity.getString(R.string.news_text), nextHelpPage(host));
        host.launch(null);
        assertNull(nextHelpPage(host));

        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Picking the drawer item opens the full-version page without any new launch.
        drawer.getMenu().performIdentifierAction(R.id.full_version, 0);
        assertEquals(activity.getString(R.string.full_version_text), nextHelpPage(host));
    }

    @Test
    public void eachRefusedLicenceCheckCountsATryAndPastThreeTheAppIsRestricted() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Loop buttons are turned on so their toggles are visible and can be seen to vanish once
        // restricted.
        prefs.edit().putBoolean("loop_buttons", true).commit();
        LoudPlayerHost host = new LoudPlayerHost();
        ActivityController<PlayerActivity> controller = host.launch(null);
        controller.pause().stop().start().resume();
        controller.pause().stop().start().resume();
        host.advance(500);
        // The launch and two restarts make three counted tries, and the app is not yet restricted.
        assertEquals(3, prefs.getInt("LRtry", 0));
        assertFalse(prefs.contains("RstrMde"));
        assertTrue(controller.get().findViewById(R.id.toggleRandomLooping).isShown());

        controller.pause().stop().start().resume(); // the fourth refusal
        host.advance(500);
        // The fourth try sets the restricted flag, hides both loop toggles and shows the
        // restriction toast.
        assertTrue(prefs.getBoolean("RstrMde", false));
        assertFalse(controller.get().findViewById(R.id.toggleRandomLooping).isShown());
        assertFalse(controller.get().findViewById(R.id.toggleSongLooping).isShown());
        assertEquals(controller.get().getString(R.string.restrict_mode_toast), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // The flag stays in the default preferences, so a new launch stays restricted.
        PlayerActivity restricted = host.launch(null).get(); // a new start stays restricted
        assertFalse(restricted.findViewById(R.id.toggleRandomLooping).isShown());
    }

    @Test
    public void touchingASoundBarWithoutMovingItKeepsItsLevel() {
        LoudPlayerHost host = new LoudPlayerHost();
        PlayerActivity activity = host.launch(null).get();
        ((Spinner) activity.findViewById(R.id.bass_mode)).setSelection(2);
        ((SwitchCompat) activity.findViewById(R.id.equalizer_enabler)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.eq_preset)).setSelection(2);
        host.advance(200);
        AudioPlayer player = host.service.getPlayer();
        double gain = player.getAmpLevel(), bass = player.getBassBoostLevel();
        for (int id : new int[] {R.id.gain, R.id.bass_level, R.id.eq_middle_seek}) {
            SeekBar bar = activity.findViewById(id);
            // Start and stop tracking with no progress change in between, as a tap that never
            // moves the bar.
            shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        host.advance(200);
        assertEquals(gain, player.getAmpLevel(), 0.1);
        assertEquals(bass, player.getBassBoostLevel(), 0.1);
        // The middle band stays at the preset's value rather than taking the bar's position.
        assertEquals(-2, player.getEqualizerLevel(3), 0.01); // the Rock preset's
    }
}
