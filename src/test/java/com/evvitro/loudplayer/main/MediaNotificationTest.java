/*
 * Plays a two-track library through the media session and checks the foreground notification the
 * service posts: its id, the song text it shows and its five actions. It then sends the shuffle
 * and repeat actions' saved intents back to the service. Last, it checks that the player modes
 * change and that the notification, reposted under the same id, shows the new icons.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media notification the service posts in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void notificationShowsTheSongAndItsShuffleAndRepeatActionsChangeTheModes() throws Exception {
        TestMusic.library(dir.getRoot(), "Rock/Alpha/First/01 One", "Rock/Alpha/First/02 Two");
        LoudPlayerHost host = new LoudPlayerHost();
        // This media id leads to song 2, Two, which the notification then shows.
        new MediaControllerCompat(host.app, host.service.getSessionToken()).getTransportControls()
                .playFromMediaId("sng:2:alb=1", null);
        host.advance(1000);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 10 is both the posted notification's id and the one the service used to go into the
        // foreground.
        Notification shown = shadowOf(manager).getNotification(10);
        assertFalse(shadowOf(host.service).isForegroundStopped());
        assertEquals(10, shadowOf(host.service).getLastForegroundNotificationId());
        // The title is expected as 2-Two for the file 02 Two; the artist and album come from the
        // folders Alpha and First.
        assertEquals("2-Two", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alpha", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("First", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        List<Integer> icons = new ArrayList<>();
        for (Notification.Action action : shown.actions)
            icons.add(action.getIcon().getResId());
        // Actions are ordered shuffle, previous, play/pause, next and repeat. Pause shows because
        // the song is playing, shuffle starts off and repeat starts active.
        assertEquals(Arrays.asList(R.drawable.ic_shuffle_disabled_48dp, android.R.drawable.ic_media_previous,
                android.R.drawable.ic_media_pause, android.R.drawable.ic_media_next, R.drawable.ic_repeat_active_48dp), icons);

        // Each action's PendingIntent holds an Intent that is started on the service directly, as
        // pressing the action would send it. Shuffle turns on and repeat goes to none.
        host.start(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        host.start(shadowOf(shown.actions[4].actionIntent).getSavedIntent());
        host.advance(100);
        assertTrue(host.service.getPlayer().isRandomMode());
        assertEquals(RepeatMode.REPEAT_NONE, host.service.getPlayer().getRepeatMode());
        Notification updated = shadowOf(manager).getNotification(10);
        assertEquals(R.drawable.ic_shuffle_active_48dp, updated.actions[0].getIcon().getResId());
        assertEquals(R.drawable.ic_repeat_disabled_48dp, updated.actions[4].getIcon().getResId());
    }
}
