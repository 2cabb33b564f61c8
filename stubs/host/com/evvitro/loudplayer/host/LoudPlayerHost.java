/*
 * The host's part for Robolectric: what Android itself does for LoudPlayer on a phone and Robolectric leaves out.
 * It grants the audio permission, creates PlayerService and answers binds with its binder, hands every intent
 * started for the service to its onStartCommand, and moves the (paused) loopers and the clock.
 */
package com.evvitro.loudplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evvitro.loudplayer.main.CoverActivityBase;
import com.evvitro.loudplayer.main.PlayerActivity;
import com.evvitro.loudplayer.main.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class LoudPlayerHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService service;
    private int startId = 0;

    /** Grants the permissions and creates the service, as Android does on the first bind. */
    public LoudPlayerHost() {
        newProcess();
        shadowOf(app).grantPermissions(CoverActivityBase.getAudioPermission(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(new Intent(app, PlayerService.class)));
    }

    /** Launches the activity with this intent (null: the launcher's) and lets it start. */
    public ActivityController<PlayerActivity> launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        advance(500);
        return controller;
    }

    /** Hands an intent to the service as startService would. */
    public void start(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        idle();
    }

    /** Delivers the started intents and runs all that is due on the loopers, until nothing is left. */
    public void idle() {
        for (int round = 0; round < 50; round++) {
            boolean delivered = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = intent.getComponent();
                if (component != null && component.getClassName().equals(PlayerService.class.getName())) {
                    service.onStartCommand(intent, 0, ++startId);
                    delivered = true;
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!delivered && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Moves the clock by this many milliseconds, in steps, running what falls due on the way. */
    public void advance(long millis) {
        idle();
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - done)));
            idle();
        }
    }

    /**
     * Starts from a new process, as each run on a phone does: Robolectric keeps the classes, and so their static
     * state, from one test to the next, so the process-wide singletons and caches an earlier test filled
     * (the local broadcast manager still holding its service's receivers, the playlist cache and ids, the
     * history's current row) are emptied.
     */
    private static void newProcess() {
        try {
            setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
            setStatic("com.evvitro.loudplayer.playlist.PlaylistDao", "defaultPlaylistId", -2L);
            setStatic("com.evvitro.loudplayer.playlist.PlaylistDao", "currentPlaylistId", -1L);
            setStatic("com.evvitro.loudplayer.playlist.PlaylistDao", "playlistCache", new androidx.collection.LongSparseArray<>());
            setStatic("com.evvitro.loudplayer.playlist.PlaylistManager", "currentItem", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String field, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
