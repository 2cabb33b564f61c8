/*
 * Exercises the player screen's controls against the running service. Each test launches
 * PlayerActivity through a LoudPlayerHost, acts on views or their touch listeners, advances host
 * time, then checks both the AudioPlayer's state and what the views show. The host, activity and
 * player fields are set by playLibrary or at the start of a test. The click, drag and hold helpers
 * each end by advancing time so the service can answer before the next check. Expected times and
 * labels follow from 10 s library tracks or a 65 s file.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.artwork.AppLog;
import app.playback.session.AudioPlayer;
import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.acsp.OptiPlayer.Status;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Playing files and the player controls, as the user sees them in PlayerControlFragment. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by the helpers; each test assigns them before it calls any helper.
     */
    private LoudPlayerHost host;
    private PlayerActivity activity;
    private AudioPlayer player;

    /** Launches the player on a library of three 10 s tracks, all of them played in order. */
    private void playLibrary() throws Exception {
        TestMusic.library(tmp.newFolder("music"),
                "Rock/Band/Album/01 One", "Rock/Band/Album/02 Two", "Rock/Band/Album/03 Three");
        host = new LoudPlayerHost();
        // The three tracks One, Two and Three become queue indexes 0, 1 and 2.
        activity = host.launch(new Intent("com.evvitro.loudplayer.music.PLAY_MUSIC")
                .putExtra("com.evvitro.loudplayer.music.MUSIC_TYPE", 2)
                .putExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", -2L)).get();
        player = host.service.getPlayer();
        // Every library test begins with playback about 1 s into track 0.
        host.advance(1000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The 200 ms advance lets the service apply the command before the caller checks it.
        activity.findViewById(id).performClick();
        host.advance(200);
    }

    /** Drags a seek bar to this progress as a finger does: touch, move, release. */
    private void drag(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // The listener is called around setProgress because setProgress alone reports the change
        // as not from the user and never calls start or stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        host.advance(200);
    }

    /** Holds a button down for this long (past the 200 ms a click lasts), then releases it. */
    private void hold(int id, long millis) throws InterruptedException {
        View button = activity.findViewById(id);
        long down = SystemClock.uptimeMillis();
        // Both events share the down time, so the view treats them as one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.advance(millis);
        Thread.sleep(250); // the listener tells a hold from a click by the wall clock
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        host.advance(500); // till the next progress report
    }

    @Test
    public void viewOfAFileQueuesOpensAndPlaysIt() throws Exception {
        // A 65 s file gives a duration label of 1:05.
        File song = TestMusic.wav(tmp.newFile("song.wav"), 65, 0.5);
        host = new LoudPlayerHost();
        activity = host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).get();
        player = host.service.getPlayer();

        assertEquals(Status.PLAYING, player.getStatus());
        assertEquals(1, player.getFilesCount());
        assertEquals(Uri.fromFile(song).toString(), player.getCurrentFilePath());
        assertEquals("1:05", text(R.id.textPlayerDuration));
        String before = text(R.id.textPlayerPosition);
        host.advance(2000);
        // Only a change is checked, since the exact position shown depends on when progress is
        // reported.
        assertNotEquals(before, text(R.id.textPlayerPosition));
        assertTrue(activity.findViewById(R.id.buttonPlayMusic).isSelected());
    }

    @Test
    public void viewOfAFileThatIsGoneGivesOpenErrorAndSongNotFound() throws Exception {
        File song = TestMusic.wav(tmp.newFile("song.wav"), 65, 0.5);
        host = new LoudPlayerHost();
        activity = host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).get();
        player = host.service.getPlayer();
        // the file is deleted, then viewed again (from a file manager's recent list)
        assertTrue(song.delete());
        // setClass sends the second view straight to PlayerService rather than through the
        // activity.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song)).setClass(host.app, PlayerService.class));
        host.advance(1000);

        // A missing file leaves the engine in OPEN_ERROR, blanks the duration to --:-- and
        // disables the play button.
        assertEquals(Status.OPEN_ERROR, player.getStatus());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.song_not_found)));
        assertEquals("--:--", text(R.id.textPlayerDuration));
        assertFalse(activity.findViewById(R.id.buttonPlayMusic).isEnabled());
    }

    @Test
    public void playButtonPausesAndPlays() throws Exception {
        playLibrary();
        click(R.id.buttonPlayMusic);
        // Pause leaves the engine in STOPPED, and the time then holds to within 1 ms over 1 s.
        assertEquals(Status.STOPPED, player.getStatus());
        assertFalse(activity.findViewById(R.id.buttonPlayMusic).isSelected());
        double pausedAt = player.getCurrentTime();
        host.advance(1000);
        assertEquals(pausedAt, player.getCurrentTime(), 0.001);

        click(R.id.buttonPlayMusic);
        assertEquals(Status.PLAYING, player.getStatus());
        assertTrue(activity.findViewById(R.id.buttonPlayMusic).isSelected());
        host.advance(1000);
        // After play, 1 s of host time must move the position by more than 0.5 s.
        assertTrue(player.getCurrentTime() > pausedAt + 0.5);
    }

    @Test
    public void forwardAndBackSkipTracksAndBackFirstReturnsToTheStart() throws Exception {
        playLibrary();
        click(R.id.buttonForward);
        host.advance(2500); // the next track starts after 2 s
        assertEquals(1, player.getCurrentFileIndex());
        assertEquals(Status.PLAYING, player.getStatus());

        host.advance(3500); // past 3 s: back returns to the start of this track
        // Back at about 4 s into track 1 restarts it. After the 2 s start delay and 2.5 s in all,
        // the position is under 1 s, which keeps the next back within the 3 s limit.
        click(R.id.buttonBackward);
        host.advance(2500);
        assertEquals(1, player.getCurrentFileIndex());
        assertTrue(player.getCurrentTime() < 1);

        click(R.id.buttonBackward); // within 3 s: back goes to the track before
        host.advance(2500);
        assertEquals(0, player.getCurrentFileIndex());
        assertEquals(Status.PLAYING, player.getStatus());
    }

    @Test
    public void holdingForwardAndBackMovesThePosition() throws Exception {
        playLibrary();
        double start = player.getCurrentTime();
        hold(R.id.buttonForward, 1000); // half a second every 100 ms after 300 ms
        // The window of 4 to 5 s past the start allows for the jumps plus playing time. Track 0 is
        // still current because its 10 s end is not reached.
        assertTrue(player.getCurrentTime() >= start + 4 && player.getCurrentTime() < start + 5);
        assertEquals(0, player.getCurrentFileIndex());

        host.advance(1000);
        double forwarded = player.getCurrentTime();
        // A 600 ms hold on back moves the position 1 to 2 s behind where it was, again within
        // track 0.
        hold(R.id.buttonBackward, 600);
        assertTrue(player.getCurrentTime() >= forwarded - 2 && player.getCurrentTime() < forwarded - 1);
        assertEquals(0, player.getCurrentFileIndex());
    }

    @Test
    public void seekBarSeeks() throws Exception {
        playLibrary();
        SeekBar bar = activity.findViewById(R.id.seekTime);
        // 7/10 of the bar on a 10 s track is 7 s, so both the player and the label land between 7
        // and 8 s.
        drag(R.id.seekTime, bar.getMax() * 7 / 10);
        host.advance(300); // the next progress report
        assertTrue(player.getCurrentTime() >= 7 && player.getCurrentTime() < 8);
        assertEquals("0:07", text(R.id.textPlayerPosition));
    }

    @Test
    public void pitchAndTempoBarsSetTheEngineAndTheirButtonsResetThem() throws Exception {
        playLibrary();
        // pitchMax / 2 is the no-change middle. With two steps a semitone and 12 as the middle,
        // the maximum is 24, and 0 to 24 spans -6 to +6 semitones.
        int pitchMax = ((SeekBar) activity.findViewById(R.id.seekDB)).getMax();
        drag(R.id.seekDB, 0);
        assertEquals(-6.0, player.getPitchChange(), 0.001); // the bar's ends: six semitones down and up
        drag(R.id.seekDB, pitchMax);
        assertEquals(6.0, player.getPitchChange(), 0.001);
        drag(R.id.seekDB, pitchMax / 2);
        assertEquals(0.0, player.getPitchChange(), 0.001); // its middle: no change
        drag(R.id.seekDB, 16); // two semitones up (two steps a semitone from 12)
        SeekBar tempo = activity.findViewById(R.id.seekTrim);
        drag(R.id.seekTrim, tempo.getMax()); // the fastest: +25 %
        // The pitch set first stays at +2 after the tempo drag, so the two settings are
        // independent.
        assertEquals(2.0, player.getPitchChange(), 0.001);
        assertEquals(25.0, player.getTimeStretch(), 0.001);
        // Pitch shows as a signed semitone value with one decimal, and tempo as a signed whole
        // percent.
        assertEquals("+2.0 st", text(R.id.volumeValue));
        assertEquals("+25 %", text(R.id.trimValue));

        // Clicking both reset buttons returns pitch and tempo to zero and the labels to +0.0 st
        // and +0 %.
        click(R.id.setZeroDbInd);
        click(R.id.setZeroPosition);
        assertEquals(0.0, player.getPitchChange(), 0.001);
        assertEquals(0.0, player.getTimeStretch(), 0.001);
        assertEquals("+0.0 st", text(R.id.volumeValue));
        assertEquals("+0 %", text(R.id.trimValue));
    }

    @Test
    public void loopToggleLoopsFromThePresentPositionToTheEnd() throws Exception {
        playLibrary();
        // 4 s more puts the position near 5 s into track 0 when the loop is turned on.
        host.advance(4000);
        double at = player.getCurrentTime();
        click(R.id.toggleLooping);
        double loopStart = player.getStartLoopTime();
        assertTrue(player.isLooping());
        assertTrue(activity.findViewById(R.id.toggleLooping).isSelected());
        // The loop starts at the position where the toggle was clicked, give or take the 0.5 s the
        // check allows.
        assertTrue(loopStart >= at && loopStart < at + 0.5);

        host.advance(4500); // the end is reached after about 4 s: back to the loop start
        assertEquals(0, player.getCurrentFileIndex());
        // Still in track 0 and within 1.5 s after the loop start, so the loop replays the same
        // track instead of moving on.
        assertTrue(player.getCurrentTime() >= loopStart && player.getCurrentTime() < loopStart + 1.5);

        click(R.id.toggleLooping);
        assertFalse(player.isLooping());
        assertFalse(activity.findViewById(R.id.toggleLooping).isSelected());
    }

    @Test
    public void repeatButtonCyclesNoneOneAll() throws Exception {
        playLibrary();
        SeekBar bar = activity.findViewById(R.id.seekTime);
        // Two forwards reach the last track, index 2.
        click(R.id.buttonForward);
        click(R.id.buttonForward);
        host.advance(2500);
        assertEquals(2, player.getCurrentFileIndex());

        click(R.id.buttonRepeat); // all -> none: stops after the last file
        assertEquals(RepeatMode.REPEAT_NONE, player.getRepeatMode());
        // 9/10 of the bar is 9 s of 10, so 1.5 s later the track has ended. With no repeat, the
        // player stays on index 2 and stops.
        drag(R.id.seekTime, bar.getMax() * 9 / 10);
        host.advance(1500);
        assertEquals(2, player.getCurrentFileIndex());
        assertFalse(player.isPlaying());

        click(R.id.buttonRepeat); // none -> one: the file is played again
        assertEquals(RepeatMode.REPEAT_ONE, player.getRepeatMode());
        // Play is pressed again because the player stopped at the end of the queue.
        click(R.id.buttonPlayMusic);
        drag(R.id.seekTime, bar.getMax() * 9 / 10);
        host.advance(1500);
        assertEquals(2, player.getCurrentFileIndex());
        assertTrue(player.isPlaying());
        // A position under 1.5 s on the same index shows track 2 started over.
        assertTrue(player.getCurrentTime() < 1.5);

        click(R.id.buttonRepeat); // one -> all: the queue starts again
        assertEquals(RepeatMode.REPEAT_ALL, player.getRepeatMode());
        drag(R.id.seekTime, bar.getMax() * 9 / 10);
        host.advance(1500);
        // With repeat all, the end of the last track wraps to index 0 and playback continues.
        assertEquals(0, player.getCurrentFileIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void amplifierToggleSwitchesTheAmplifierAndTheLevelMeter() throws Exception {
        playLibrary();
        // The amplifier starts on, and the level meter shows a non-zero level while music plays.
        assertTrue(player.hasAmplifier());
        assertTrue(((ProgressBar) activity.findViewById(R.id.playerLevel)).getProgress() > 0);

        // Turning the amplifier off unselects its button, disables the gain control and, after 1
        // s, drops the meter to 0.
        click(R.id.buttonDisableLevel);
        assertFalse(player.hasAmplifier());
        assertFalse(activity.findViewById(R.id.buttonDisableLevel).isSelected());
        assertFalse(activity.findViewById(R.id.levelDBGain).isEnabled());
        host.advance(1000);
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.playerLevel)).getProgress());

        click(R.id.buttonDisableLevel);
        assertTrue(player.hasAmplifier());
        assertTrue(activity.findViewById(R.id.levelDBGain).isEnabled());
        // Turning it back on re-enables the gain control and shows the amplified toast.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.amplified)));
    }

    @Test
    public void repeatButtonShowsItsFocusedArtworkWhileItHasTheFocus() throws Exception {
        playLibrary();
        View repeat = activity.findViewById(R.id.buttonRepeat);
        // The drawable object is kept to compare identity: focus swaps in another one, and losing
        // focus restores this same one.
        Drawable normal = repeat.getBackground();
        assertTrue(repeat.requestFocus()); // moved onto it with a remote or keyboard
        assertNotSame(normal, repeat.getBackground());
        assertTrue(activity.findViewById(R.id.buttonPlayMusic).requestFocus()); // and off it
        assertSame(normal, repeat.getBackground());
    }

    @Test
    public void aHoldTheSystemCancelsMovesNothingAndPositionAndSeekBarWorkAgain() throws Exception {
        playLibrary();
        double start = player.getCurrentTime();
        View forward = activity.findViewById(R.id.buttonForward);
        long down = SystemClock.uptimeMillis();
        forward.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.advance(1000);
        // ACTION_CANCEL with the down's time ends the gesture as the system does, and the check
        // below shows no seek happened.
        forward.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        host.advance(1000);
        assertTrue(player.getCurrentTime() < start + 2.5); // played on for 2 s, no seek
        // The label matching AppLog.formatTime of the current time shows that position updates
        // went on after the cancelled hold.
        assertEquals(AppLog.formatTime(player.getCurrentTime()), text(R.id.textPlayerPosition));

        SeekBar bar = activity.findViewById(R.id.seekTime);
        // A drag still seeks after the cancel, to the same 7 s as in seekBarSeeks.
        drag(R.id.seekTime, bar.getMax() * 7 / 10);
        host.advance(300);
        assertTrue(player.getCurrentTime() >= 7 && player.getCurrentTime() < 8);
    }
}
