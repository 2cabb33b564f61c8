/*
 * The host's part for Robolectric: what Android itself does for LoudPlayer on a phone and Robolectric leaves out.
 * It grants the audio permission, creates PlayerService and answers binds with its binder, hands every intent
 * started for the service to its onStartCommand, moves the (paused) loopers and the clock, and gives a SurfaceView
 * its surface (drawn into a bitmap).
 */
package com.evvitro.loudplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.evvitro.loudplayer.main.CoverActivityBase;
import com.evvitro.loudplayer.main.PlayerActivity;
import com.evvitro.loudplayer.main.PlayerService;
import com.evvitro.loudplayer.playlist.PlaylistDao;
import com.evvitro.loudplayer.playlist.StateHistoryStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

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
     * A new process starts with fresh static fields; Robolectric keeps them from test to test, so an earlier test's
     * broadcast receivers, media sessions and the playlists cached from its (since wiped) database are dropped here.
     */
    private static void newProcess() {
        ShadowLinkedMediaSession.metadata.clear();
        ShadowLinkedMediaSession.states.clear();
        ShadowLinkedMediaSession.sessions.clear();
        ShadowLinkedMediaSession.flags.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlaylistDao.class, "playlistCache", new LongSparseArray<>());
        ReflectionHelpers.setStaticField(PlaylistDao.class, "defaultPlaylistId", -2L);
        ReflectionHelpers.setStaticField(PlaylistDao.class, "currentPlaylistId", -1L);
        ReflectionHelpers.setStaticField(StateHistoryStore.class, "currentItem", null);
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

    /** Answers a media browser's binds (the MediaBrowserService action) with the service's browser binder. */
    public void answerBrowserBinds() {
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, PlayerService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(),
                service.onBind(browse));
    }

    /**
     * Gives the view its surface, as the window manager does once the view is laid out: the view's callbacks
     * hear that a surface of the view's size was created; its frames are drawn into a bitmap.
     */
    public BitmapSurface createSurface(SurfaceView view) {
        BitmapSurface surface = new BitmapSurface(view.getWidth(), view.getHeight());
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle();
        return surface;
    }

    /** A surface whose frames are drawn into a bitmap; counts the frames posted. */
    public static class BitmapSurface implements SurfaceHolder {
        public final Bitmap bitmap;
        public int frames = 0;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public synchronized void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }
}
