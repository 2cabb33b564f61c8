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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvitro.loudplayer.main.CoverActivityBase;
import com.evvitro.loudplayer.main.PlayerActivity;
import com.evvitro.loudplayer.main.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

public class LoudPlayerHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService service;
    private int startId = 0;

    /** Grants the permissions and creates the service, as Android does on the first bind. */
    public LoudPlayerHost() {
        shadowOf(app).grantPermissions(CoverActivityBase.getAudioPermission(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        newProcess();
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
            awaitLoaders();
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
     * A new process: Robolectric gives each test a new application but keeps the statics of the library classes,
     * so the broadcast manager of an earlier test (and its receivers, old services among them) is let go.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Lets the loaders' background threads (the CursorLoader queries of the library) finish what they were given,
     * as they would long before the next frame on a phone, so that their results reach the main looper in this run.
     */
    private static void awaitLoaders() {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                LoudPlayerHost.class.getClassLoader(), "androidx.loader.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        long deadline = System.currentTimeMillis() + 5000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
