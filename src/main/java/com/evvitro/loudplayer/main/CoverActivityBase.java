/*
 * Shows the current track's cover on a surface and warps it in step with the player's loudness. It
 * also turns the intents this activity receives into requests to the player service, and runs a
 * licence check that can switch the app into restricted mode. On start it runs the licence check
 * and hooks the surface callbacks. On resume it waits 200 ms, then forwards the launch intent once
 * the audio permission is granted. When the service connects, it registers local receivers for
 * player status and the sleep timer and replays the player's current state. The surface holder,
 * the animation flags and the drawing all share the activity's monitor, because the surface
 * callbacks, the service thread and the loudness callback all touch them. Subclasses supply
 * connectService and getPublicKey.
 */
package com.evvitro.loudplayer.main;

import app.artwork.DeferredTask;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.acsp.RMSPlayerCallbackInterface;
import com.evvitro.loudplayer.R;
import com.google.android.vending.licensing.LicenseChecker;

import app.artwork.AppLog;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import licensing.LicenseCallback;
import licensing.LicenseObfuscator;
import licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.playback.session.AudioPlayer;

public abstract class CoverActivityBase extends ServiceBoundActivity {
    // Salt for the licence obfuscator
    private static final byte[] licenceSalt = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Loaded from a string resource in onCreate and compared with the stored "LatestNewsID" to
     * decide whether the news page is due. It is static so the static markFirstRunDone can store
     * it.
     */
    private static int latestNewsId = 0;
    /**
     * Static, so the browser warm-up binding is attempted at most once per process unless it never
     * connects.
     */
    private static boolean warmedUp = false;

    /**
     * After 60000 ms (one minute) this brings the controls back. resetInactivityTimer schedules
     * it, and hiding the controls cancels it.
     */
    DeferredTask inactivityTimer = new DeferredTask(this::showControls, 60000L);
    private LicenseChecker licenseChecker;
    /**
     * Opens the system confirmation for deleting songs. The files in pendingUris are deleted only
     * when the user confirms with RESULT_OK.
     */
    private final ActivityResultLauncher intentSenderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result ->
            {
                if (result.getResultCode() == RESULT_OK)
                    deleteFiles(this.pendingUris);
            });
    private GestureDetectorCompat gestureDetector;
    /**
     * Created lazily on the first startCoverAnimation and then reused, so its adaptive range
     * survives animation restarts.
     */
    RMSPlayerCallbackInterface rmsCallback;
    /**
     * Set by the song-removal intent just before the confirmation is launched, and read when its
     * result arrives.
     */
    private ArrayList pendingUris;
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 0 before it is mapped to a status.
            OptiPlayer.Status status = OptiPlayer.Status.swigToEnum(intent.getIntExtra("STATUS_VALUE", 0));
            onPlayerStatus(status);
        }
    };
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which showTimer treats as "hide the timer".
            long timeRemaining = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_TIMER", -1);
            showTimer(timeRemaining);
        }
    };
    /**
     * Stops a second permission dialog from being requested while one is showing.
     * onRequestPermissionsResult clears it.
     */
    private boolean permissionPending = false;
    /**
     * Keeps the two local receivers from being registered again when the service reconnects.
     */
    private boolean receiversRegistered = false;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed. It is read and written under the
     * activity's monitor, and drawCoverFrame does nothing while it is null.
     */
    SurfaceHolder surfaceHolder = null;
    /**
     * Multiplies the warp position in drawCoverFrame. It is parsed from the "cover_animation"
     * preference, and a value of 0 or less disables animation.
     */
    double animationStrength = 0.3;
    boolean resumed = false;
    /**
     * Holds the last visibility applied by setControlsVisible and starts as true. isPlaying
     * returns it.
     */
    boolean playing=true;
    private boolean animationEnabled = true;
    /**
     * True while the loudness callback is registered with the player. startCoverAnimation sets it
     * and stopCoverAnimation clears it.
     */
    private boolean animationRunning = false;
    /**
     * Kept so that setupCoverSurface, which runs on every onStart, can remove the previous
     * callback before adding a new one.
     */
    private SurfaceHolder.Callback coverCallback;
    /**
     * Non-null only if this instance started the warm-up binding. onDestroy unbinds it.
     */
    private CustomTabsServiceConnection browserConnection;


    /**
     * Does nothing until the player service is bound. After that it restarts the inactivity
     * countdown and reloads the cover art.
     */
    private void refreshState() {
        if (playerBinder != null) {
            resetInactivityTimer();
            updateCoverArt();
        }
    }

    /**
     * Writes the first-run flag right after opening help, so help appears only on the very first
     * start.
     */
    private void showHelpIfFirstRun() {
        SharedPreferences state = getSharedPreferences("MainActivityPrefs", MODE_PRIVATE);
        boolean alreadyStarted = state.getBoolean("AlreadyStarted", false);
        if (!alreadyStarted) {
            Intent i = new Intent(this, HelpActivity.class);
            i.setAction("com.evvitro.loudplayer.main.HELPONLY");
            startActivity(i);
            markFirstRunDone(this);
        }
    }

    /**
     * On API 33 and later audio access needs READ_MEDIA_AUDIO. Older releases use
     * READ_EXTERNAL_STORAGE.
     */
    static public String getAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_AUDIO;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    private void setupCoverSurface() {
        CoverWarpView cwv = findViewById(R.id.coverSurface);
        cwv.getHolder().removeCallback(coverCallback);
        // surfaceCreated ignores a new holder while one is already stored. surfaceDestroyed
        // releases the view's buffers and clears the holder under the lock, then stops the
        // animation outside it.
        cwv.getHolder().addCallback(coverCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Each size change redraws the cover at rest position 0.
                drawCoverFrame(cwv, 0);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                synchronized (CoverActivityBase.this) {
                    if (surfaceHolder == null) {
                        AppLog.log("Cover : Surface created");
                        surfaceHolder = holder;
                        startCoverAnimation(cwv);
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                synchronized (CoverActivityBase.this) {
                    if (surfaceHolder == null) {
                        return;
                    }
                    AppLog.log("Cover : Surface destroyed");
                    cwv.releaseBuffers();
                    surfaceHolder = null;
                }
                stopCoverAnimation();
            }
        });
    }

    private void drawCoverOnce(CoverWarpView cwv) {
        resetCover(cwv);
    }

    /**
     * Runs on the service thread through updateCoverArt and does nothing while the activity is not
     * resumed. The second argument to setCoverDrawable is true when animation is off or the player
     * is not active. When animation is off, the one-off redraw is posted to the UI thread.
     */
    private void updateCover(BasePlayerService service) {
        if (resumed) {
            Drawable coverDrawable = service.getCoverDrawable();
            CoverWarpView cwv = findViewById(R.id.coverSurface);

            AudioPlayer player = service.getPlayer();
            if (cwv != null && player != null) {
                cwv.setCoverDrawable(coverDrawable, !animationEnabled || !player.isActive());
            }
            if (!animationEnabled) {
                runOnUiThread(() -> drawCoverOnce(cwv));
            }
        }
    }

    private void showControls() {
        setControlsVisible(true);
    }

    /**
     * The gesture listener's onDown returns true, so the detector keeps receiving the rest of each
     * gesture and can report flings and long presses.
     */
    private boolean onCoverTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Any press on the play controls shows the full controls and consumes the event. Other actions
     * are passed on.
     */
    private boolean onControlsTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setControlsVisible(true);
            return true;
        }
        return false;
    }

    /**
     * Runs 200 ms after each onResume. Help and news are considered only when startPendingService
     * reports success. On a first run, showHelpIfFirstRun has already stored AlreadyStarted and
     * the current news id, so the news check below finds them equal and skips.
     */
    private void runStartupChecks() {

        if (startPendingService()) {
            showHelpIfFirstRun();
            SharedPreferences state = getSharedPreferences("MainActivityPrefs", MODE_PRIVATE);
            boolean alreadyStarted = state.getBoolean("AlreadyStarted", false);
            // Example: a stored id of 3 and a resource id of 4 open the news page once and store
            // 4, so the page does not open again.
            if (alreadyStarted && state.getInt("LatestNewsID", 0) < latestNewsId) {
                Intent i = new Intent(this, HelpActivity.class);
                i.setAction("com.evvitro.loudplayer.main.NEWSONLY");
                startActivity(i);
                SharedPreferences.Editor e = state.edit();
                e.putInt("LatestNewsID", latestNewsId);
                e.apply();
            }
        }
        refreshState();
    }

    /**
     * Turns an activity intent into a service intent. Without the audio permission it returns
     * before starting the service, and checkPermission has then requested the permission. A null
     * intent, null action or unknown action still starts the service, with no action.
     */
    private void handleIntent(Intent intent) {
        if (intent != null)
            AppLog.log("Activity process intent :" + intent.getAction());
        else
            AppLog.log("Activity process null intent");

        if (!checkPermission(getAudioPermission()))
            return;

        String action;
        Intent svcIntent = new Intent(this, PlayerService.class);
        if (intent != null && (action = intent.getAction()) != null) {
            switch (action) {
                case "com.evvitro.loudplayer.music.ACTION_AUTHORIZE_SONG_REMOVING":
                    // Only on Android Q and later, where deleting media goes through a system
                    // confirmation. The URIs are kept for the launcher callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        IntentSender sender = intent.getParcelableExtra("INTENT_SENDER");
                        pendingUris = intent.getStringArrayListExtra("URI_LIST");
                        if (sender != null) {
                            IntentSenderRequest req = new IntentSenderRequest.Builder(sender).build();
                            intentSenderLauncher.launch(req);
                        }
                    }
                    break;
                case "com.evvitro.loudplayer.music.ACTION_SHOW_WEB":
                    openWebPage(intent.getData());
                    break;
                case Intent.ACTION_MAIN:
                    // A plain launch only tells the service that it may start playback on its own.
                    svcIntent.setAction("com.evvitro.loudplayer.music.CAN_AUTOSTART");
                    break;
                case "com.evvitro.loudplayer.music.ACTION_RESTART":
                    // Finishes this activity and starts a fresh PlayerActivity in a new task. The
                    // service intent is still sent afterwards, with no action.
                    finish();
                    Intent startMain = new Intent(getApplicationContext(), PlayerActivity.class);
                    startMain.setAction(Intent.ACTION_MAIN);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    break;
                case MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH:
                    svcIntent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        svcIntent.putExtras(extras);
                    }
                    break;
                case "com.evvitro.loudplayer.music.PLAY_MUSIC": {

                    // A missing type defaults to 1. For any type other than 5, a missing item id
                    // (-1) makes the method return, so the service is not started at all.
                    int musicType = intent.getIntExtra("com.evvitro.loudplayer.music.MUSIC_TYPE", 1);
                    int musicMenuType = intent.getIntExtra("com.evvitro.loudplayer.music.MUSIC_SUBTYPE", -1);
                    long musicParam = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", -1);
                    long startSongId = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_SONG_ID", -1);

                    BasePlayerService.ShuffleMode randMode = (BasePlayerService.ShuffleMode) intent.getSerializableExtra("com.evvitro.loudplayer.music.MUSIC_RANDOM");
                    String searchQuery = intent.getStringExtra("com.evvitro.loudplayer.music.MUSIC_SEARCH_STRING");
                    // Type 5 is a search, which needs no item id
                    if (musicType != 5 && musicParam == -1)
                        return;

                    svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_TYPE", musicType);
                    svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", musicParam);
                    svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_SONG_ID", startSongId);
                    svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_SUBTYPE", musicMenuType);
                    if (randMode != null)
                        svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_RANDOM", randMode);
                    svcIntent.putExtra("com.evvitro.loudplayer.music.MUSIC_SEARCH_STRING", searchQuery);
                    svcIntent.setAction("com.evvitro.loudplayer.music.PLAY_MUSIC");
                    break;

                }
                case Intent.ACTION_VIEW:
                    svcIntent.setData(intent.getData());
                    svcIntent.setAction(Intent.ACTION_VIEW);
                    break;
            }
            // Clears the action on the stored intent, so a later startPendingService that handles
            // getIntent() again does not replay the same request.
            intent.setAction(null);
        }
        startPlayerService(svcIntent);



    }

    /**
     * Positive remaining time is shown formatted. Zero or negative, including the -1 for a missing
     * extra, hides the view.
     */
    private void showTimer(long time) {
        TextView timerView = findViewById(R.id.timeRemaining);

        if (time > 0) {
            timerView.setVisibility(View.VISIBLE);
            timerView.setText(getString(R.string.timer_string, AppLog.formatDuration(time)));
        } else
            timerView.setVisibility(View.GONE);
    }

    /**
     * Switches the view back to refreshing itself, since no loudness-driven frames will arrive. It
     * then recomputes the view rect and redraws.
     */
    private void resetCover(CoverWarpView cwv) {
        cwv.setAutoRefresh(true);
        cwv.updateViewRect();
        cwv.invalidate();
    }

    /**
     * Also stores the current news id, so a fresh install does not show news it has never missed.
     */
    public static void markFirstRunDone(Context c) {
        SharedPreferences state = c.getSharedPreferences("MainActivityPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editState = state.edit();
        editState.putBoolean("AlreadyStarted", true);
        editState.putInt("LatestNewsID", latestNewsId);
        editState.apply();
    }

    /**
     * Hiding always cancels the pending re-show, even when the controls are already hidden. If the
     * state is unchanged, or the layout has no controls view, nothing else happens and playing
     * keeps its old value. Showing unpauses the cover, shows the controls and hides the compact
     * play controls; hiding does the reverse.
     */
    public void setControlsVisible(boolean visible) {
        if (!visible)
            inactivityTimer.cancelPending();
        if(playing==visible)
            return;
        View controls = findViewById(R.id.controls);
        if(controls==null)
            return;
        playing=visible;
        CoverWarpView cwv = findViewById(R.id.coverSurface);

        if (cwv != null) {
            cwv.setPaused(!visible);
        }
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        View pc = findViewById(R.id.playControls);
        if(pc!=null) {
            pc.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

    }

    public void resetInactivityTimer() {
        inactivityTimer.schedule();
    }

    /**
     * Ignored unless resumed. Only STOPPED, OPENED, NEW_FILE and CLOSED do anything here, and any
     * other status falls through every branch.
     */
    protected void onPlayerStatus(OptiPlayer.Status status) {
        if (!resumed)
            return;

        if (status.equals(OptiPlayer.Status.STOPPED))
            showTimer(0);
        else if (status.equals(OptiPlayer.Status.OPENED) || status.equals(OptiPlayer.Status.NEW_FILE))
            updateCoverArt();
        else if (status.equals(OptiPlayer.Status.CLOSED))
            ((CoverWarpView) findViewById(R.id.coverSurface)).reloadCover();

    }

    /**
     * Counts failures in "LRtry". Failures 1 to 3 are only logged, and the fourth and any later
     * one sets "RstrMde", tells the app to restrict itself and shows the message. Only
     * onLicenseAllowed resets the count, and only while restricted mode is on.
     */
    void onLicenseError(String message) {
        Log.e("LoudPlayer", "Licence : Check error " + message);
        SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(this);

        int nbTry = state.getInt("LRtry", 0);
        nbTry++;

        SharedPreferences.Editor editState = state.edit();
        editState.putInt("LRtry", nbTry);

        if (nbTry > 3) {
            editState.putBoolean("RstrMde", true);
            onRestrictModeChanged(true);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            Log.w("LoudPlayer", "Licence : restricted mode");
        }
        editState.apply();
    }

    /**
     * With no Custom Tabs browser installed, it falls back to a plain VIEW intent. Otherwise it
     * opens a Custom Tab in the chosen browser package, with the toolbar tinted with the theme's
     * colorPrimary.
     */
    public void openWebPage(Uri uri) {
        String packageName = findWebBrowserPackage();
        if (packageName == null) { // No Custom Tabs available
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
            return;
        }

        TypedValue val = new TypedValue();

        getTheme().resolveAttribute(R.attr.colorPrimary, val, true);
        int toolbarColor = val.data;

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(false);
        builder.setToolbarColor(toolbarColor);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(this, uri);
    }

    protected void startCoverAnimation(CoverWarpView coverView) {
        // Requires a bound service and animation to be enabled, otherwise nothing is registered.
        if (playerBinder == null || playerBinder.getService() == null || !animationEnabled)
            return;
        if (rmsCallback == null)
            rmsCallback = new RMSPlayerCallbackInterface() {
                // The range starts inverted, so the first samples set it. Example: a first value
                // of -20 raises max to -20 while min stays 100, which gives center 1 and counter
                // 1. A second value of -30 sets min to -30, which gives center 0, brings counter
                // back to 0, and no frame is drawn.
                double maxValue = -100;
                double minValue = 100;
                int counter = 0;

                @Override
                public void rmsEmitted(double curLeft, double curRight) {
                    double center = 0;
                    // When both channels report -100, the input counts as silence: the range and
                    // the counter are reset and no frame is drawn.
                    if (curLeft == -100 && curRight == -100) {
                        minValue = 100;
                        maxValue = -100;
                        counter = 0;

                    } else {
                        // When one channel is at -100, it takes the other channel's value, so a
                        // single silent side does not drag the average down.
                        if (curLeft == -100)
                            curLeft = curRight;
                        else if (curRight == -100)
                            curRight = curLeft;
                        double val = (curLeft + curRight) / 2;
                        if (val > maxValue)
                            maxValue = val;
                        else if (val < minValue) {
                            minValue = val;
                        }
                        if (maxValue != minValue) {
                            // Places the averaged level within the current min..max range as a
                            // value from 0 to 1. Example: min -40, max -10 and val -25 give 0.5,
                            // which leaves the counter unchanged.
                            center = (val - minValue) / (maxValue - minValue);
                            if (center > 0.5)
                                counter++;
                            else if (center < 0.5)
                                counter--;
                            // After 101 net samples above the midpoint, the floor rises to the
                            // midpoint. After 101 net samples below it, the ceiling drops to the
                            // midpoint. This lets the range follow recent loudness.
                            if (counter > 100) {
                                counter = 0;
                                minValue = (maxValue + minValue) * 0.5;
                            } else if (counter < -100) {
                                counter = 0;
                                maxValue = (minValue + maxValue) * 0.5;
                            }

                        }
                    }
                    // A frame is drawn only when the counter is non-zero. For silence, or for a
                    // sample that brings the counter back to zero, the last image stays.
                    if (counter != 0)
                        drawCoverFrame(coverView, center);
                }

            };
        // Draws one rest frame at the start, so the cover shows before the first loudness sample
        // arrives.
        if (!animationRunning)
            drawCoverFrame(coverView, 0.0);
        // Registers the callback with the player, passing 20.0 and 6 * 1024 exactly as given.
        playerBinder.getService().getPlayer().setRmsCallbackDeferred(rmsCallback, 20.0, 6 * 1024);
        animationRunning = true;


        AppLog.log("Cover : Animation started");

    }

    /**
     * Unregisters only while running, so repeated calls from onPause and surfaceDestroyed are
     * harmless.
     */
    protected void stopCoverAnimation() {
        if (animationRunning) {
            animationRunning = false;
            if (playerBinder != null)
                playerBinder.getService().getPlayer().resetRmsCallbackDeferred();
            AppLog.log("Cover : Animation stopped");
        }
    }

    /**
     * After the receivers are registered once, it replays the player's current state into
     * onPlayerStatus. OPENED and CLOSED are forwarded directly. Otherwise, a loaded song is
     * reported as OPENED, and PLAYING or STARTING are passed on as they are.
     */
    @Override
    protected void onPlayerConnected() {
        super.onPlayerConnected();
        AppLog.log("Service : Connected");
        connectService();
        LocalBroadcastManager bReg = LocalBroadcastManager.getInstance(this);
        if (!receiversRegistered) {
            receiversRegistered = true;
            bReg.registerReceiver(statusReceiver, new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED"));
            bReg.registerReceiver(timerReceiver, new IntentFilter("TIMER_COUNTDOWN"));
        }
        OptiPlayer.Status status = playerBinder.getService().getPlayer().getStatus();

        if (status.equals(OptiPlayer.Status.OPENED) || status.equals(OptiPlayer.Status.CLOSED))
            onPlayerStatus(status);
        else {
            if (playerBinder.getService().hasLoadedSong())
                onPlayerStatus(OptiPlayer.Status.OPENED);
            if (status.equals(OptiPlayer.Status.PLAYING) || status.equals(OptiPlayer.Status.STARTING))
                onPlayerStatus(status);
        }



        refreshState();
    }

    @Override
    protected boolean startPendingService() {
        if (pendingIntent == null) {
            handleIntent(getIntent());
            return true;
        } else {
            if (!checkPermission(getAudioPermission()))
                return false;
            return super.startPendingService();
        }
    }

    /**
     * A null argument checks every required permission; otherwise only the named one is checked.
     * It returns true when nothing is missing, which includes a name that is not in the required
     * list. Otherwise it requests the missing permissions with request code 0, unless a request is
     * already showing, and returns false.
     */
    boolean checkPermission(String permission) {
        List<String> needed = new ArrayList<>();

        for (String permissionName : getRequiredPermissions()) {
            if (permission == null || permissionName.equals(permission))
                if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    needed.add(permissionName);
                }
        }

        if (needed.size() > 0) {
            if (!permissionPending) {
                permissionPending = true;
                ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 0);
            }

            return false;
        } else
            return true;
    }

    /**
     * Hook for subclasses. onCreate calls it after the initial permission request and before the
     * gestures are set up.
     */
    protected void onPreCreate() {

    }

    protected LicenseCallback createLicenseCallback() {
        return new LicenseResultHandler();
    }

    /**
     * Called from both finish and onDestroy. Clearing the field makes the second call do nothing.
     */
    void releaseLicenseChecker() {

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
            licenseChecker = null;
        }

    }

    /**
     * The flag is cleared under the lock even when no animation is running. Only a running
     * animation is then stopped and the cover put back into self-refreshing mode.
     */
    protected void disableAnimation(CoverWarpView cwv) {
        synchronized (this) {
            animationEnabled = false;
            if (!animationRunning)
                return;
            AppLog.log("disableAnimation");
        }
        stopCoverAnimation();
        resetCover(cwv);
    }

    /**
     * Returns quietly while unbound. The actual update runs on the service's thread.
     */
    void updateCoverArt() {
        if (playerBinder == null) return;
        BasePlayerService service = playerBinder.getService();
        if (service == null) return;

        playerBinder.getService().runOnServiceThread(() -> updateCover(service));
    }

    /**
     * Does nothing if an animation is already running. It turns off self-refresh because frames
     * will come from the loudness callback. Without a surface it only sets the flag, and
     * surfaceCreated starts the animation later.
     */
    protected void enableAnimation(CoverWarpView cwv) {
        synchronized (this) {
            if (animationRunning)
                return;
            AppLog.log("enableAnimation");
            cwv.setAutoRefresh(false);
            animationEnabled = true;
            if (surfaceHolder != null)
                startCoverAnimation(cwv);
        }
    }

    /**
     * Picks the compatible browser with the highest preferredOrder. On a tie the earlier entry in
     * the list stays. It returns null when there is none.
     */
    String findWebBrowserPackage() {


        ArrayList chromeList = queryCustomTabApps();

        if (chromeList.isEmpty()) {
            return null;
        }

        ResolveInfo best = (ResolveInfo) chromeList.get(0);

        int bestOrder = ((ResolveInfo) chromeList.get(0)).preferredOrder;
        Iterator iter = chromeList.iterator();
        while (iter.hasNext()) {
            ResolveInfo o = (ResolveInfo) iter.next();
            if (o.preferredOrder > bestOrder) {
                best = o;
                bestOrder = o.preferredOrder;
            }
        }

        return best.activityInfo.packageName;
    }

    protected abstract void connectService();

    protected abstract String getPublicKey();

    /**
     * Lists the apps that handle a VIEW of an http URL, then keeps only those whose package also
     * resolves the Custom Tabs service action.
     */
    public ArrayList queryCustomTabApps() {
        PackageManager pm = getPackageManager();
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        List<ResolveInfo> viewIntentHandleResult = pm.queryIntentActivities(activityIntent, 0);

        ArrayList compatible = new ArrayList();

        for (ResolveInfo info : viewIntentHandleResult) {
            Intent customIntent = new Intent();
            customIntent.setAction("android.support.customtabs.action.CustomTabsService");
            customIntent.setPackage(info.activityInfo.packageName);
            boolean foundService = pm.resolveService(customIntent, 0) != null;
            if (foundService) {
                compatible.add(info);
            }
        }
        return compatible;
    }

    /**
     * Releases the licence checker before the activity finishes, not only in onDestroy.
     */
    @Override
    public void finish() {
        releaseLicenseChecker();
        super.finish();
    }

    /**
     * Maps each permission to the text shown in the rationale toast. Both permissions share the
     * same storage message.
     */
    protected Map getPermissionMessages() {
        Map permissionsMsg = new HashMap();

        permissionsMsg.put(getAudioPermission(), getString(R.string.permission_storage_rationale));
        permissionsMsg.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_storage_rationale));
        return permissionsMsg;

    }

    protected String[] getRequiredPermissions() {
        return new String[]{getAudioPermission(), Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The string resource has to parse as an integer, or parseInt throws. checkPermission(null)
     * asks for every missing required permission at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AudioPlayer.loadNativeLibraries();

        setContentView(R.layout.cover_activity);

        TextView timerView = findViewById(R.id.timeRemaining);
        timerView.setVisibility(View.GONE);

        latestNewsId = Integer.parseInt(getString(R.string.lastNewsID));
        checkPermission(null);
        onPreCreate();

        setTitle(null);
        GestureDetector.SimpleOnGestureListener sgl = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (playerBinder != null) {
                    if (velocityY == 0)
                        velocityY = 1;
                    if (velocityX == 0)
                        velocityX = 1;
                    if (Math.abs(velocityX / velocityY) > 1.2F) {
                        if (velocityX < 0)
                            playerBinder.getService().getPlayer().nextTrack();
                        else
                            playerBinder.getService().getPlayer().prevTrack(false);
                    } else if (Math.abs(velocityY / velocityX) > 1.2F) {
                        if (velocityY < 0) {
                            setControlsVisible(false);
                        } else {

                            Intent intent = new Intent("com.evvitro.loudplayer.music.TOGGLE_PLAY_MUSIC");
                            LocalBroadcastManager.getInstance(CoverActivityBase.this).sendBroadcast(intent);

                        }

                    } else
                        return super.onFling(e1, e2, velocityX, velocityY);
                    return true;
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(CoverActivityBase.this).edit();
                if (animationStrength > 0) {
                    ed.putString("cover_animation", "0");
                    Toast.makeText(CoverActivityBase.this, R.string.disabled_animation, Toast.LENGTH_SHORT).show();
                } else {
                    ed.putString("cover_animation", "0.3");
                    Toast.makeText(CoverActivityBase.this, R.string.enabled_animation, Toast.LENGTH_SHORT).show();
                }
                ed.apply();
            }
        };
        gestureDetector = new GestureDetectorCompat(this, sgl);

        findViewById(R.id.coverSurface).setOnTouchListener((View v, MotionEvent event) ->
                onCoverTouch(v, event));
        View controlsView = findViewById(R.id.playControls);
        if(controlsView!=null) {
            controlsView.setOnTouchListener((View v, MotionEvent event) ->
                    onControlsTouch(v, event));
        }

        // The warm-up is attempted only until warmedUp is set. With no Custom Tabs browser, it is
        // marked done straight away.
        if (!warmedUp) {

            String packageName = findWebBrowserPackage();
            if (packageName != null) {
                // Initialize a new CustomTabs session to warm up the browser.

                CustomTabsClient.bindCustomTabsService(this, packageName, browserConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        try {
                            client.warmup(0);
                        } catch (SecurityException ex) {
                            AppLog.log("Custom tab warmup failed");
                        }
                        // Set even when warm-up throws, so no later activity tries again.
                        warmedUp = true;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                    }
                });
            } else
                warmedUp = true;
        }

    }

    @Override
    protected void onDestroy() {

        AppLog.log("State : onDestroy");
        // Removes both receivers and, if this instance bound one, the browser connection, then
        // releases the licence checker.
        LocalBroadcastManager bReg = LocalBroadcastManager.getInstance(this);
        bReg.unregisterReceiver(statusReceiver);
        bReg.unregisterReceiver(timerReceiver);
        if (browserConnection != null)
            unbindService(browserConnection);

        releaseLicenseChecker();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log("State : onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mitem) {

        // While the audio permission is missing, every menu item is consumed without acting. The
        // check also asks for the permission.
        if(!checkPermission(getAudioPermission()))
            return true;
        return super.onOptionsItemSelected(mitem);
    }

    @Override
    protected void onPause() {
        AppLog.log("State : onPause");
        // Stops the animation even though the surface may still exist. enableAnimation or a new
        // surface starts it again.
        resumed = false;
        stopCoverAnimation();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String []permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Every result is passed to onPermissionDenied or onPermissionGranted. A rationale toast
        // is shown only when the system says to show one, and the pending flag is cleared after
        // the loop.
        for(int i = 0; i<grantResults.length; i++) {
            if (grantResults[i]== PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[i])) {
                    Toast.makeText(this, (CharSequence) getPermissionMessages().get(permissions[i]), Toast.LENGTH_LONG).show();
                }
                onPermissionDenied(permissions[i]);
            }
            else
                onPermissionGranted(permissions[i]);

        }
        permissionPending=false;
    }

    @Override
    protected void onResume() {
        AppLog.log("State : onResume");
        // The startup checks are deferred by 200 ms through a DeferredTask, not run inside
        // onResume.
        resumed = true;
        super.onResume();
        new DeferredTask(this::runStartupChecks, 200L).schedule();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Only the "cover_animation" key re-reads the animation strength.
        if (AppLog.areEqual(key, "cover_animation"))
            applyAnimationSetting();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.log("State : onStart");
        String androidId = Settings.Secure.getString(super.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null)
            androidId = "CBA-123-546-000";
        // A new checker is created on every start. releaseLicenseChecker clears it in finish and
        // onDestroy.
        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new LicenseObfuscator(licenceSalt, getPackageName(), androidId)), getPublicKey());
        licenseChecker.checkAccess(createLicenseCallback());
        setupCoverSurface();

        refreshState();
    }

    @Override
    protected void onStop() {
        resumed = false;

        super.onStop();
    }

    /**
     * Only a denied audio permission shows the storage message. Any other denial is ignored here.
     */
    protected void onPermissionDenied(String permissionName)
    {
            if(permissionName.equals(getAudioPermission())) {
                Toast.makeText(this, R.string.permission_storage_rationale, Toast.LENGTH_LONG).show();
            }
    }

    /**
     * A granted audio permission starts the pending work and may show first-run help.
     */
    protected void onPermissionGranted(String permissionName) {
        if(permissionName.equals(getAudioPermission())) {
            startPendingService();
            showHelpIfFirstRun();
        }
    }

    /**
     * Holds the monitor so the surface cannot be cleared halfway through a frame. pos runs from 0
     * to 1 and is scaled by strength. Example: a center of 0.8 with strength 0.3 draws at 0.24. A
     * null holder or canvas skips the frame.
     */
    void drawCoverFrame(CoverWarpView cwv, double pos) {
        synchronized (this) {
            if (surfaceHolder == null) {
                AppLog.log("Cover : mHolder is null");
                return;
            }
            Canvas c = surfaceHolder.lockCanvas();
            if (c == null) {
                AppLog.log("Cover : canvas is null");
                return;
            }
            cwv.drawCover(c, pos * animationStrength);

            surfaceHolder.unlockCanvasAndPost(c);
        }
    }

    /**
     * A missing preference gives 0.3, and a non-numeric value makes parseDouble throw. A positive
     * strength enables animation, and zero or below disables it.
     */
    protected void applyAnimationSetting() {

        CoverWarpView cwv = findViewById(R.id.coverSurface);
        SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(this);
        animationStrength = Double.parseDouble(state.getString("cover_animation", "0.3"));

        if (animationStrength > 0.0)
            enableAnimation(cwv);
        else {
            disableAnimation(cwv);
        }
    }

    /**
     * Handles licence results. All UI work is posted with runOnUiThread, and the error paths end
     * in the outer onLicenseError counter.
     */
    private class LicenseResultHandler implements LicenseCallback {

        private void clearRestrictedMode() {
            onRestrictModeChanged(false);
        }

        private void showLicenseErrorCode(int error) {
            CoverActivityBase.this.onLicenseError(getString(R.string.licensing_error_code) + " " + error);
        }

        private void showLicenseAccessError() {
            CoverActivityBase.this.onLicenseError(getString(R.string.licensing_access_error) + " 4010");
        }

        @Override
        public void onLicenseAllowed(int reason) {
            // Acts only while restricted mode is on. Otherwise the failure counter is left as it
            // is, so earlier failures still count toward the limit.
            if (isRestrictMode()) {
                SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(CoverActivityBase.this);
                SharedPreferences.Editor editState = state.edit();
                editState.putInt("LRtry", 0);
                editState.putBoolean("RstrMde", false);
                editState.apply();
                runOnUiThread(this::clearRestrictedMode);
                Log.i("LoudPlayer", "License OK");

            }
        }

        @Override
        public void onLicenseError(int errorCode) {
            runOnUiThread(() -> showLicenseErrorCode(errorCode));
        }

        @Override
        public void onLicenseRejected(int reason) {
            // Only reason 4010 is reported, as an access error. Any other rejection reason is
            // ignored.
            if (reason == 4010)
                runOnUiThread(this::showLicenseAccessError);
        }

    }
}
