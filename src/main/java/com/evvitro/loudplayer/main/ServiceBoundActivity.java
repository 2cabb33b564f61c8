/*
 * Binds activities to the player service and passes its binder to each fragment implementing
 * PlayerAttachable, attaching on connect and detaching on disconnect or pause. Every service start
 * goes through startPlayerService, which above N_MR1 keeps the intent in pendingIntent while
 * isResumed is false instead of starting it. onResume schedules startPendingPlayer through a
 * DeferredTask with delay 200; that sends the held intent, or a plain start intent, and binds
 * again. Static fields record the resumed activity so other code can reach its content view.
 */
package com.evvitro.loudplayer.main;

import app.artwork.AppLog;
import app.artwork.DeferredTask;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class ServiceBoundActivity extends ThemedDrawerActivity {

    protected BasePlayerService.LocalBinder playerBinder = null;
    protected Intent pendingIntent = null;
    private boolean serviceBound = false;
    /**
     * Static so getContentView and isActivityResumed work without an instance; set in onResume and
     * cleared in onPause.
     */
    static ThemedDrawerActivity currentActivity;
    static boolean isResumed;
    static String currentActivityName;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder binder) {
            // Assumes the bound service returns a BasePlayerService.LocalBinder; any other binder
            // type throws ClassCastException here.
            playerBinder = (BasePlayerService.LocalBinder) binder;
            onPlayerConnected();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            playerBinder = null;
            onPlayerDisconnected();
        }
    };

    public static View getContentView() {
        Activity activity = currentActivity;
        if (activity!=null) {
            return activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        return null;
    }
    public static boolean isActivityResumed() {
        return isResumed;
    }

    private void startPendingPlayer() {
        startPendingService();
    }
    public void deleteFiles(ArrayList uriList) {
        Intent service = new Intent(this, PlayerService.class);
        service.setAction("com.evvitro.loudplayer.music.ACTION_DELETE_FILES");
        service.putStringArrayListExtra("URI_LIST",uriList);
        startPlayerService(service);
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    protected void onPlayerConnected() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof PlayerAttachable) {
                    ((PlayerAttachable)f).attachPlayer(playerBinder);
                }
            }
        }
    }

    protected void onPlayerDisconnected() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof PlayerAttachable) {
                    ((PlayerAttachable)f).detachPlayer();
                }
            }
        }
    }

    public ComponentName startPlayerService(Intent serviceIntent) {
        ComponentName retval = null;
        // Above N_MR1 (API 25) the platform restricts starting services from the background, so
        // while not resumed the intent is kept instead; a later deferred intent overwrites an
        // earlier one, and nothing is bound.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            if (!isActivityResumed()) {
                AppLog.debug("startPlayerService : intent deffered "+((serviceIntent!=null) ? serviceIntent.getAction() : "NULL"));
                pendingIntent = serviceIntent;
                return null;
            }
            else {
                AppLog.debug("startPlayerService : intent started "+((serviceIntent!=null) ? serviceIntent.getAction() : "NULL"));
                retval = super.startService(serviceIntent);
            }
        }
        else {
            retval = super.startService(serviceIntent);
        }
        // Binding follows every start that is not deferred, including the one scheduled from
        // onResume, so the connection is made again after each pause.
        bindService(new Intent(this,PlayerService.class),
                this.getServiceConnection(),
                Context.BIND_AUTO_CREATE);
        serviceBound = true;
        return retval;
    }

    /**
     * Routes every startService call on this activity through the deferral logic;
     * startPlayerService itself calls super.startService, so there is no recursion.
     */
    @Override
    public ComponentName startService(Intent serviceIntent) {
        AppLog.debug("Calling startPlayerService");
        return startPlayerService(serviceIntent);
    }

    /**
     * With no held intent a bare PlayerService intent is used, so each resume still starts and
     * binds the service. The field is cleared before the call so that a start deferred again can
     * store its intent.
     */
    protected boolean startPendingService() {
        if (pendingIntent == null) {
            pendingIntent = new Intent(this , PlayerService.class);
        }
        Intent intent = pendingIntent;
        pendingIntent = null;
        startPlayerService(intent);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // a document picked by the user
            case 1:
                Uri uri = data.getData();
                if (uri != null) {
                    // Persisting the read grant lets the service open the picked document later,
                    // beyond the lifetime of this result's temporary grant.
                    getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent service = new Intent(this, PlayerService.class);
                    service.setAction(Intent.ACTION_VIEW);
                    service.setData(uri);
                    startPlayerService(service);
                }
                return;
        }
        // Results that are not OK were dropped above, and request code 1 returned, so only other
        // successful results reach the superclass.
        super.onActivityResult(requestCode, RESULT_OK, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        currentActivityName = null;
        currentActivity = null;
        // unbindService does not trigger onServiceDisconnected, so fragments are detached here by
        // hand whenever a binder is held.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (playerBinder != null) {
            playerBinder = null;
            onPlayerDisconnected();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        currentActivityName = this.getClass().getSimpleName();
        currentActivity = this;

        new DeferredTask(() -> startPendingPlayer(),200).schedule();
    }
}
