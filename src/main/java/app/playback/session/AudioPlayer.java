/*
 * Wraps a native OptiPlayer engine for an Android playback service. Most commands are posted as
 * tasks to one HandlerThread, so the engine receives them serially in order, while getters read
 * the engine directly on the caller's thread. The engine reports back through a callback. That
 * callback stores the status under a read/write lock, reacts to it (requests audio focus on
 * LOADED, advances on FINISHED, preloads or restarts on request) and re-sends status, progress,
 * loop and settings changes as local broadcasts. Effect settings live in one of two
 * SharedPreferences files chosen by car mode. Position, loop, repeat and seed can be saved to a
 * PlayerState and restored from it; restoreState stages values that a later loadPlaylist applies.
 */
package app.playback.session;

import app.artwork.DeferredTask;

import app.artwork.ViewUtils;

import app.artwork.AppLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.acsp.OptiPlayerCallbackInterface;
import com.evvitro.acsp.OptiPlayerFileHandler;
import com.evvitro.acsp.RMSPlayerCallbackInterface;
import com.evvitro.acsp.StringVector;
import com.evvitro.loudplayer.main.BasePlayerService;

import app.music.MusicQuery;
import app.music.TrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reference-counted by bind and release: only a release with no outstanding binds tears the engine
 * down. It also acts as the audio-focus listener, so focus changes can stop and resume playback.
 */
public class AudioPlayer
        implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * These tokens tag posted tasks. cancelPending removes only tasks tagged with defaultToken, so
     * an RMS-callback task posted with rmsToken survives a stop or a start.
     */
    private final Integer defaultToken = 1;
    private final Integer rmsToken = 2;
    final private MusicQuery mediaRepository;
    /**
     * Guards status. updateStatus writes it from the engine callback; getStatus reads it from any
     * caller.
     */
    private final ReadWriteLock statusLock = new ReentrantReadWriteLock();
    LocalBroadcastManager broadcaster;
    protected AudioManager audioManager;
    /**
     * Mirrors the "use_bi_effects" preference. loadSettings also reads it when shifting old
     * equalizer preset numbers.
     */
    protected boolean legacyEqMode = true;
    /**
     * Picks which preferences file holds the effect settings; it starts out from the car-mode
     * check.
     */
    boolean autoEq;
    private OptiPlayer player;
    private HandlerThread playerThread;
    private Handler playerHandler;
    /**
     * The constructor creates these timers with 500 ms (restartPlayer), 2000 ms (startPlayer) and
     * 750 ms (delayed CLOSED broadcast); scheduleAfter can override the delay.
     */
    private final DeferredTask restartDebounceTimer;
    private final DeferredTask restartTimer;
    private final StatusBroadcastTask statusNotifier;
    private final DeferredTask broadcastTimer;
    private final OptiPlayerFileHandler fileHandler;
    private final com.evvitro.loudplayer.playlist.SongRmsStore rmsStore;
    private Context appContext;
    /**
     * A seed restored by restoreState. setRandomModeNow reads it once and then clears it to 0.
     */
    private long randomSeed = 0;
    private OptiPlayer.Status status = OptiPlayer.Status.CLOSED;
    /**
     * Last position reported by the engine, or a position set by setTimeOffset or restoreState. It
     * is frozen while restoreTimePending is true.
     */
    private double currentTime = 0;
    /**
     * Loop bounds staged by restoreState. loadPlaylist hands them to the engine after a successful
     * open and then clears them to 0.
     */
    private double loopStartTime = 0;
    private double loopEndTime = 0;
    /**
     * Set by restoreState and cleared by loadPlaylist once the restored time is applied. While
     * true, inProgress and resetTime leave currentTime alone.
     */
    private boolean restoreTimePending = false;
    private OptiPlayerCallbackInterface playerCallback = null;
    /**
     * Marks that next or previous stopped active playback, so playback should start again after
     * the move. Only startPreload clears it.
     */
    private boolean restartPending = false;
    /**
     * Delay in ms to wait after the next OPENED status before startPlayer runs; it is consumed,
     * and reset to 0, by that status.
     */
    private long pendingStartDelay = 0;
    /**
     * True while playback was stopped by an audio-focus loss. A STOPPED status then keeps the
     * focus listener registered, and a later AUDIOFOCUS_GAIN restarts playback.
     */
    private boolean focusLost = false;
    private boolean suppressAutoStart = false;
    int bindCount = 0;
    static private boolean nativeLoaded = false;

    /**
     * Native libraries must be loaded before the first OptiPlayer is created. The handler thread
     * must exist before loadSettingsFromPrefs, because that call posts its work.
     */
    public AudioPlayer (@NonNull Context context)
    {
        loadNativeLibraries();
        rmsStore = new com.evvitro.loudplayer.playlist.SongRmsStore(context);
        autoEq = ViewUtils.isCarMode(context);
        appContext = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.mediaRepository = new MusicQuery(context);
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        this.player = new OptiPlayer();
        this.player.setContext(context);
        this.player.setRepeatMode(OptiPlayer.RepeatMode.REPEAT_ALL);
        // A single worker thread: every post runs here one task at a time, in posting order.
        this.playerThread = new HandlerThread("OptiPlayer Thread");
        this.playerThread.start();
        playerHandler = new Handler(this.playerThread.getLooper());
        restartDebounceTimer = new DeferredTask(new Runnable() { public void run() { restartPlayer();}}, 500);
        restartTimer = new DeferredTask(new Runnable() { public void run() { startPlayer();}}, 2000);
        statusNotifier = new StatusBroadcastTask();
        broadcastTimer = new DeferredTask(statusNotifier, 750);
        fileHandler = new OptiPlayerFileHandler() {
            // Keeps each ParcelFileDescriptor referenced by its integer fd, so the descriptor the
            // engine reads stays open until the engine hands the same number back to
            // closeFileHandle.
            final Map descriptors = new HashMap<Integer, ParcelFileDescriptor>();
            @Override
            public int getFileHandle(String uri) {
                try {
                    ContentResolver cr = context.getContentResolver();
                    // Opened read-only. Any failure, including a null descriptor, is logged and
                    // reported to the engine as -1.
                    ParcelFileDescriptor fileDescr = cr.openFileDescriptor(Uri.parse(uri), "r");
                    int fd = fileDescr.getFd();
                    descriptors.put(fd, fileDescr);
                    return fd;
                }
                catch (Exception e) {
                    AppLog.log(e.getLocalizedMessage());
                    return -1;
                }
            }

            @Override
            public void closeFileHandle(int handle) {
                // A handle that was never opened, or was already closed, finds no entry and is
                // ignored. A failed close still removes the entry.
                ParcelFileDescriptor descriptor = (ParcelFileDescriptor) descriptors.get(handle);
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        AppLog.log(e.getLocalizedMessage());
                    }
                    descriptors.remove(handle);
                }
            }

            @Override
            public String getMimeType(String uri) {
                Uri parsedUri = Uri.parse(uri);
                ContentResolver cr = context.getContentResolver();
                // The resolver's type wins. Only when it is null is the type looked up from the
                // URI's extension, for example "mp3" for a path ending in .mp3. When neither gives
                // a type, the empty string is returned.
                String mimeType = cr.getType(parsedUri);
                if (mimeType == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(parsedUri.toString());
                    if (extension != null) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        mimeType = mime.getMimeTypeFromExtension(extension);
                        if (mimeType != null) {
                            return mimeType;
                        }
                    }
                    AppLog.log(uri + " : no mimetype");
                    return "";
                }
                return mimeType;
            }

            @Override
            public double loadMaxLevel(String uri) {
                // Per-URI maximum levels are cached in rmsStore, so a track's measured peak can be
                // reused on later loads.
                return rmsStore.getMaxRms(uri);
            }

            @Override
            public void saveMaxLevel(String uri, double linMaxLevel) {
                rmsStore.saveMaxRms(uri, linMaxLevel);
            }
        };
        this.player.setFileHandler(fileHandler);
        playerCallback = new OptiPlayerCallbackInterface() {
            @Override
            public void playerStatusChanged(OptiPlayer.Status newStatus)
            {
                // Read before updateStatus overwrites it. The FINISHED branch needs the status
                // that preceded the finish.
                OptiPlayer.Status oldStatus = getStatus();
                // updateStatus does not store NEW_FILE, CONTENT_CHANGED or END_LOOP_REACHED, so
                // these event-like statuses never replace the stored playing state.
                updateStatus(newStatus);
                AppLog.log("Player Status = " + newStatus);
                // NEED_PRELOAD and NEED_RESTART return early: they are handled but never reach
                // handleStatus, so no broadcast is sent for them.
                if (newStatus.equals(OptiPlayer.Status.NEED_PRELOAD)) {
                    startPreload();
                    return;
                }
                if (newStatus.equals(OptiPlayer.Status.NEED_RESTART)) {
                    restartPlayer();
                    return;
                }
                if (newStatus.equals(OptiPlayer.Status.END_LOOP_REACHED)) {
                    playFromStart();
                } else if (newStatus.equals(OptiPlayer.Status.LOADED)) {
                    // A freshly loaded track plays only if audio focus is granted now. Any other
                    // result of the request, including a delayed grant, leaves the track loaded
                    // without posting play.
                    int res;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final AudioAttributes attr = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        // From API 26 on, the request carries media/music attributes, and focus
                        // callbacks are delivered on the main looper rather than the player
                        // thread.
                        final AudioFocusRequest focusRequest = new AudioFocusRequest
                                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(attr)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(
                                        AudioPlayer.this,
                                        new Handler(Looper.getMainLooper())
                                ).build();
                        res = audioManager.requestAudioFocus(focusRequest);
                    } else {
                        res = audioManager.requestAudioFocus(
                                AudioPlayer.this,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN
                        );
                    }
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        play();
                    }
                } else if (newStatus.equals(OptiPlayer.Status.STOPPED)) {
                        // When the stop came from a focus loss, focus is not abandoned. The
                        // listener stays registered so a later AUDIOFOCUS_GAIN can call
                        // startPlayer.
                        if (!focusLost) {
                            audioManager
                                    .abandonAudioFocus(AudioPlayer.this);
                        }
                } else if (newStatus.equals(OptiPlayer.Status.NEW_FILE)) {
                    resetTime();
                } else if ((pendingStartDelay != 0) && newStatus.equals(OptiPlayer.Status.OPENED)) {
                    restartTimer.scheduleAfter(pendingStartDelay);
                    pendingStartDelay = 0;
                } else if (newStatus.equals(OptiPlayer.Status.CLOSED)) {
                    resetTime();
                } else if (newStatus.equals(OptiPlayer.Status.FINISHED)) {
                    // Advance with preload under REPEAT_ALL, under REPEAT_NONE when more files
                    // follow, or when the track finished while still STARTING. Otherwise
                    // REPEAT_ONE rewinds and preloads the same file, and anything else
                    // (REPEAT_NONE on the last file) stops.
                    if (getRepeatMode().equals(OptiPlayer.RepeatMode.REPEAT_ALL) ||
                            (getRepeatMode().equals(OptiPlayer.RepeatMode.REPEAT_NONE) && !isLastFile())
                            || oldStatus.equals(OptiPlayer.Status.STARTING)) {
                        nextFileMaybePreload(true);
                    } else {
                        if (getRepeatMode().equals(OptiPlayer.RepeatMode.REPEAT_ONE)) {
                            // The status is FINISHED, not CLOSED, so setTimeOffset does post the
                            // seek to 0 ahead of the preload.
                            setTimeOffset(0);
                            startPreload();
                        } else {
                            stopPlaybackIfActive();
                        }
                    }
                }
                handleStatus(newStatus);
            }

            @Override
            public void inProgress(double currentTime)
            {
                // While a restored position is pending, engine ticks are dropped, so the saved
                // time is not overwritten before loadPlaylist seeks to it.
                if (!restoreTimePending) {
                    AudioPlayer.this.currentTime = currentTime;
                    broadcastProgress();
                }
            }

            @Override
            public void loopChanged()
            {
                Intent intent = new Intent("com.evvitro.LoudPlayer.AudioPlayer.LOOP_CHANGED");
                broadcaster.sendBroadcast(intent);
            }
        };
        this.player.setCallback(playerCallback);
        // The platform reports its native frames-per-buffer as a string. It is rounded up to a
        // whole multiple that is at least 1024: 192 gives 1152 and 240 gives 1200. A zero or
        // negative value gives 1024, and so does unparsable text, through the catch. If the
        // property is null, no buffer size is set at all.
        String optBufferSizes = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        int androidBufferSize = 1024;
        if (optBufferSizes != null){
            try {
                int opt = Integer.valueOf(optBufferSizes);
                // grow by whole native buffers until at least 1024 frames
                int step = opt;
                if (opt <= 0){opt = 1024;}
                else {while (opt < 1024) {opt += step;}}
                setBufferSize(opt);
            } catch (Exception e) {
                setBufferSize(androidBufferSize);
            }
        }
        // Posts one task per setting; they run on the player thread after the constructor returns.
        loadSettingsFromPrefs();
        AppLog.log("AudioPlayer created");
    }

    /**
     * Default-token posts are the ones cancelPending can drop.
     */
    private void post(@NonNull Runnable runnable)
    {
        postWithToken(runnable, defaultToken);
    }

    private void postWithToken(@NonNull Runnable runnable, @NonNull Object token)
    {
        if (playerHandler != null) {
            // Uses the token-taking postAtTime overload, due 1 ms from now. After release has
            // cleared playerHandler, posts are silently discarded.
            playerHandler.postAtTime(runnable, token, SystemClock.uptimeMillis() + 1);
        }
    }

    public void openFile(final int fileIndex)
    {
        post(() -> AudioPlayer.this.openFileAt(fileIndex));
    }

    /**
     * Stops the current file first; preload is requested only when the engine accepts the index.
     */
    private void openFileAt(int index) 
    {
        player.stop();
        if (player.openFile(index))
            player.preload();
    }

    /**
     * Both tasks go into the same serial queue, so the preload always runs after the move to the
     * next file has finished.
     */
    private void nextFileMaybePreload (boolean preload) 
    {
        post(AudioPlayer.this::nextFile);
        if (preload) post(AudioPlayer.this::preloadNext);
    }

    /**
     * Same pattern as the next-file path: the move runs first, then the preload of the file it
     * lands on.
     */
    private void prevFileMaybePreload (boolean preload) 
    {
        post(AudioPlayer.this::prevFile);
        if (preload) post(AudioPlayer.this::preloadOnLoop);
    }

    private void playFromStartOrPrev ()
    {
        player.goToStartOrPrev();
    }

    private void nextFile ()
    {
        player.nextFile();
    }

    private void prevFile ()
    {
        player.prevFile();
    }

    private void preloadOnLoop ()
    {
        player.preload();
    }

    /**
     * loadSettings posts this last, so the SETTINGS_CHANGED broadcast goes out after every queued
     * setting has been applied.
     */
    private void applySettingsChanged ()
    {
        broadcastSettingsChanged();
    }

    /**
     * Running teardown as a queued task lets tasks already ahead of it in the queue finish first.
     */
    private void releaseInHandler ()
    {
        releasePlayer();
    }

    private void removeFilesNow (final StringVector playlist)
    {
        player.removeFiles(playlist);
    }

    private void resetRmsCallbackNow ()
    {
        player.resetRMSCallback();
    }

    private void restartNow ()
    {
        player.restart();
    }

    private void setAmpModeNow (final OptiPlayer.AmpMode mode)
    {
        player.setAmpMode(mode);
    }

    private void setAmplifierNow (boolean amplifierOn)
    {
        player.setAmplifier(amplifierOn);
        broadcastControlsChanged();
    }

    private void setBassBoostNow (final OptiPlayer.BassBoostMode mode)
    {
        player.setBassBoost(mode);
    }

    /**
     * Car mode and normal use keep separate effect settings, each in its own preferences file.
     */
    private String getEqPrefsName ()
    {
        return autoEq ? "PlayerServiceEqAuto" : "PlayerServiceEq";
    }

    private void setBassBoostLevelNow (double strength)
    {
        player.setBassBoostLevel(strength);
    }

    private void setTimeNow (double seconds)
    {
        player.setTime(seconds);
        broadcastControlsChanged();
    }

    private void setEqGainNow (float gain)
    {
        player.setEqGain(gain);
    }

    private void setEqualizerNow (boolean equalizerOn)
    {
        player.setEqualizer(equalizerOn);
    }

    private void setEqualizerLevelNow (long band, double level)
    {
        player.setEqualizerLevel(band, level);
    }

    /**
     * The completion, which may be null, is invoked on the player thread once the preset has been
     * applied.
     */
    private void setEqualizerPresetNow (final long preset, final CompletionCallback completion)
    {
        player.setEqualizerPreset(preset);
        if (completion != null) {
            completion.onComplete();
        }
    }

    /**
     * Reset wipes the engine: stop, close, REPEAT_ALL, new list. It leaves playerWasPlaying false,
     * so playback is always restarted. A plain replace or add returns early if the engine is
     * playing, leaving it undisturbed. Otherwise it opens the first file when none is open and
     * calls startPlayer, which applies its own status checks.
     */
    private void replaceOrAddFiles (final boolean replace, final boolean reset, final StringVector playlist)
    {
        boolean playerWasPlaying = false;
        if (replace) {
            if (reset) {
                player.stop();
                player.close();
                player.setRepeatMode(OptiPlayer.RepeatMode.REPEAT_ALL);
                player.replaceFiles(playlist);
            } else {
                playerWasPlaying = player.isPlaying();
                player.replaceFiles(playlist);
            }
        } else {
            playerWasPlaying = player.isPlaying();
            player.addFiles(playlist);
        }
        if (playerWasPlaying) {
            return;
        }
        if (!player.isOpened()) {
            player.openFile(0);
        }
        startPlayer();
    }

    /**
     * Runs on the player thread. It tries to reopen targetPath in the new list. If that fails and
     * playlistId is positive, the path is appended and retried (onTrackAdded). If it still fails,
     * the first file is opened with time and loop cleared (onTrackFailed). After a successful open
     * with a target, a staged restored time is sought to, or time starts at 0, and the staged loop
     * bounds are handed over and cleared. The callback must be non-null.
     */
    private void loadPlaylist (final StringVector items,
                               final String targetPath,
                               final long playlistId,
                               final PlaylistCallback callback)
    {
        boolean success = false;
        player.stop();
        player.replaceFiles(items);
        if (targetPath != null) {
            success = player.openFile(targetPath);
            // With playlistId 0 or less, a target missing from the list is not added and goes
            // straight to the failure fallback.
            if (!success && playlistId > 0) {
                player.addFile(targetPath, false);
                success = player.openFile(targetPath);
                if (success) {
                    callback.onTrackAdded(targetPath);
                }
            }
            if (!success) {
                callback.onTrackFailed(targetPath);
                success = player.openFile(0);
                this.currentTime = 0;
                loopStartTime = 0;
                loopEndTime = 0;
            }
            if (success) {
                if (restoreTimePending) {
                    player.setTime(this.currentTime);
                    restoreTimePending = false;
                } else {
                    this.currentTime = 0;
                }
                player.setStartLoopTime(loopStartTime);
                loopStartTime = 0;
                player.setEndLoopTime(loopEndTime);
                loopEndTime = 0;
            }
        } else {
            success = player.openFile(0);
            this.currentTime = 0;
            loopStartTime = 0;
            loopEndTime = 0;
        }
        callback.onLoadFinished(success);
    }

    private void setLowMemoryNow (boolean lowMemoryMode)
    {
        player.setLowMemoryMode(lowMemoryMode);
    }

    private void setRmsCallbackNow (RMSPlayerCallbackInterface callback, double intervalMs, long waveLength)
    {
        player.setRMSCallback(callback, intervalMs, waveLength);
    }

    /**
     * Passes whether no positive restored seed exists. Clearing randomSeed afterwards means a
     * restored seed affects only the first mode change after restoreState.
     */
    private void setRandomModeNow (boolean randomMode)
    {
        player.setRandomMode(randomMode, randomSeed <= 0);
        randomSeed = 0;
        broadcastControlsChanged();
    }

    private void setRepeatModeNow (OptiPlayer.RepeatMode repeatMode)
    {
        player.setRepeatMode(repeatMode);
        broadcastControlsChanged();
    }

    private void setAmpLevelNow (double level)
    {
        player.setAmpLevel(level);
    }

    private void stopNow ()
    {
        player.stop();
    }

    /**
     * Runs at most once per process; the flag is set before loading. Library names for the
     * ABI-specific libraries carry the device's first supported ABI, for example
     * "Qt5Core_arm64-v8a". Any UnsatisfiedLinkError ends the process with status 1.
     */
    public static void loadNativeLibraries()
    {
        if (!nativeLoaded) {
            final String arch;
            arch = Build.SUPPORTED_ABIS[0];
            nativeLoaded = true;
            try {
                System.loadLibrary("c++_shared");
                System.loadLibrary("Qt5Core_" + arch);
                System.loadLibrary("Qt5AndroidExtras_" + arch);
                System.loadLibrary("SoundTouch");
                System.loadLibrary("tag");
                System.loadLibrary("acspf_opti_" + arch);
            } catch (UnsatisfiedLinkError e) {
                System.err.println("Native code library failed to load. \n" + e);
                System.exit(1);
            }
        }
    }

    /**
     * If the object is collected while still holding its handler, the bind count is forced to 0 so
     * release actually tears down. That can block this thread for up to 3 s.
     */
    @Override
    protected void finalize () throws Throwable
    {
        AppLog.log("AudioPlayer finalized");
        if (playerHandler != null) {
            AppLog.log("AudioPlayer : Finalized when binded !!");
            bindCount = 0;
            release();
        }
        super.finalize();
    }

    /**
     * Synchronized on the same monitor as release, which is required to call notify. It can run
     * because release's wait gives that monitor up. After this, player is null and most getters
     * other than getCurrentFileIndex, getQueueItems and isLastFile would fail.
     */
    private synchronized void releasePlayer () 
    {
        AppLog.log("AudioPlayer Callback closed");
        player.close();
        player.resetCallback();
        AppLog.log("AudioPlayer Cover : RMS callback reset");
        player.resetRMSCallback();
        player.releaseContext();
        player = null;
        playerCallback = null;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(AudioPlayer.this);
            audioManager = null;
        }
        AppLog.log("AudioPlayer notify");
        this.notify();
    }

    private void preloadNext ()
    {
        player.preload();
    }

    private void preloadCurrent ()
    {
        player.preload();
    }

    private void playNow ()
    {
        player.play();
    }

    /**
     * Does nothing when already playing or loading, or when status is CLOSED. Otherwise it may
     * swap settings files for car mode, drops queued default-token tasks such as a pending stop,
     * clears the focus-loss flag and posts a preload.
     */
    public void startPlayer()
    {
        suppressAutoStart = false;
        AppLog.log("startPlayer");
        if (isActive() || isStopped()) {
            AppLog.log("startPlayer : status incompatible, exiting");
            return;
        }
        refreshAutoEq();
        cancelPending();
        focusLost = false;
        startPreload();
    }

    /**
     * Clearing restartPending here ends a skip-while-playing cycle started by nextTrack or
     * prevTrackDelayed.
     */
    public void startPreload()
    {
        restartPending = false;
        AppLog.log("Preload");
        post(AudioPlayer.this::preloadCurrent);
    }

    public void restartPlayer()
    {
        post(AudioPlayer.this::restartNow);
    }

    public void resetRmsCallbackDeferred()
    {
        AppLog.log("Cover : RMS Callback reset (deffered)");
        post(() -> AudioPlayer.this.resetRmsCallbackNow());
    }

    /**
     * Each bind must be matched by one release; only a release at count 0 tears down. The teardown
     * task is posted, the thread is told to quit after queued work, and this thread waits up to
     * 3000 ms for releasePlayer's notify. The handler fields are cleared whether the wait ended by
     * notify, timeout or interrupt.
     */
    public synchronized void release ()
    {
        if (bindCount > 0) {
            AppLog.log("AudioPlayer unbinded");
            --bindCount;
            return;
        }
        AppLog.log("AudioPlayer released");
        if (playerHandler != null) {
            playerHandler.post(AudioPlayer.this::releaseInHandler);
            playerThread.quitSafely();
            try {
                AudioPlayer.this.wait(3000);
                AppLog.log("AudioPlayer : PlayerHandlerThread has quit");
            } catch (InterruptedException e) {
                AppLog.log("AudioPlayer : Handler wait interrupted after 3s");
            }
            playerThread = null;
            playerHandler = null;
        }
    }

    public void resetTime()
    {
        if (!restoreTimePending) currentTime = 0;
    }

    public void resetPitch() {player.resetPitchAndTimeStretch();}

    /**
     * Queues the low-memory flag. The built-in-effects switch is applied directly and only when it
     * changed; the result is then whether playback is active, and false when nothing changed.
     */
    public boolean loadAudioPrefs(final SharedPreferences sharedPref)
    {
        final boolean previouslyLegacy = legacyEqMode;
        setLowMemoryDeferred(sharedPref.getBoolean("low_memory_mode", true));
        final boolean builtInEq = sharedPref.getBoolean("use_bi_effects", true);
        legacyEqMode = builtInEq;
        if (previouslyLegacy != legacyEqMode) {
            player.setUseBuiltInEqualizer(builtInEq);
            return isPlaying();
        }
        return false;
    }

    /**
     * currentTime updates at once so getters see the target. The engine seek is posted only when
     * status is not CLOSED.
     */
    public void setTimeOffset(double time)
    {
        currentTime = time;
        if (!isStopped()) {
            post(() -> AudioPlayer.this.setTimeNow(time));
        }
    }

    public void scheduleRestart() {restartDebounceTimer.schedule();}

    public void setRepeatModeDeferred (OptiPlayer.RepeatMode repeatMode) {
        post(() -> AudioPlayer.this.setRepeatModeNow(repeatMode));
    }

    public OptiPlayer.RepeatMode getRepeatMode() {return player.getRepeatMode();}

    /**
     * If this call stopped active playback, or an earlier skip already did, the next file's OPENED
     * status schedules startPlayer 2000 ms later. Preload is not requested here.
     */
    public void nextTrack() {
        if (stopPlaybackIfActive()) {
            restartPending = true;
        }
        if (restartPending) {
            pendingStartDelay = 2000;
        }
        nextFileMaybePreload(false);
    }

    public void prevTrack(boolean jumpStart) {prevTrackDelayed(jumpStart, 2000);}

    /**
     * With jumpStart, more than 3 s past the loop start rewinds the current track: at 10.0 s with
     * loop start 0 it rewinds, at 2.5 s it goes to the previous file. The rewind path restarts
     * through restartTimer directly, because no OPENED status is waited for. The previous-file
     * path defers through pendingStartDelay instead.
     */
    public void prevTrackDelayed(boolean jumpStart, long delayMs)
    {
        if (stopPlaybackIfActive()) {
            restartPending = true;
        }
        if (jumpStart && getCurrentTime() > getStartLoopTime() + 3.0) {
            playFromStart();
            if (restartPending) {
                restartTimer.scheduleAfter(delayMs);
            }
            Log.d("", "prevFile exec=" + delayMs);
        } else {
            if (restartPending) {
                pendingStartDelay = delayMs;
            }
            Log.d("", "prevFile exec=" + delayMs);
            prevFileMaybePreload(false);
        }
    }

    public void playFromStart ()
    {
        post(AudioPlayer.this::playFromStartOrPrev);
    }

    public void setLowMemoryDeferred (boolean lowMemoryMode)
    {
        post(() -> AudioPlayer.this.setLowMemoryNow(lowMemoryMode));
    }

    public int getFilesCount () {return player.getFilesNumber();}

    /**
     * Unlike most getters here, it returns 0 instead of failing after release.
     */
    public int getCurrentFileIndex () {return (player == null) ? 0 : player.getCurrentFileIndex();}
    public String getCurrentFilePath () {return player.getCurrentFilePath();}
    public String getFilePath (int index) {return player.getFilePath(index);}

    public void removeFiles(final StringVector playlist) {
        post(() -> AudioPlayer.this.removeFilesNow(playlist));
    }

    /**
     * Null entries are skipped; a non-String element throws ClassCastException.
     */
    public void removeFileList(final List fileList) {
        StringVector list = new StringVector();
        for (Object file : fileList) {
            String path = (String) file;
            if (path != null) list.add(path);
        }
        removeFiles(list);
    }

    /**
     * Builds at most 200 items, from the current index toward the end: with index 50 of 400 files
     * it covers 50 to 249. Files the repository cannot resolve are skipped. Each item's id is its
     * playlist index, and a negative current index yields an empty queue.
     */
    public List getQueueItems() {
        List queue  =  new ArrayList<MediaSessionCompat.QueueItem>();
        if (player == null) {
            return queue;
        }
        long playerIdx = player.getCurrentFileIndex();
        long curIdx = playerIdx;
        if (curIdx < 0) { return queue; }
        long len = player.getFilesNumber();
        len -= curIdx;
        if (len > 200) len = 200;
        len += curIdx;
        AppLog.log("getQueueItems " + curIdx + "-" + len);
        while (curIdx < len) {
            String filePath = player.getFilePath((int)curIdx);
            TrackInfo trackInfo = mediaRepository.getSongFromUri(filePath);
            if (trackInfo == null) { curIdx++; continue; }
            MediaDescriptionCompat desc = trackInfo.toMediaDescription(appContext);
            if (curIdx == playerIdx && desc != null && desc.getTitle() != null) {
                AppLog.log("Queue title:" + desc.getTitle().toString());
            }
            queue.add(new MediaSessionCompat.QueueItem(desc, curIdx));
            curIdx++;
        }
        return queue;
    }
    public String getTitle() {return player.getTitle();}
    public String getAuthor() {return player.getAuthor();}
    public String getAlbum() {return player.getAlbum();}
    public byte[] getArt() {return player.getArt();}
    public double getCurrentFileLength() {return player.getCurrentFileLength();}

    public void setSuppressAutoStart (boolean enabled) {suppressAutoStart = enabled;}

    public boolean isSuppressAutoStart () {return suppressAutoStart;}

    public void setBufferSize(int bufferSize) {player.setBufferSize(bufferSize);}

    /**
     * Applied to the engine immediately on the caller's thread; each call then schedules the 500
     * ms restart timer.
     */
    public void setTimeStretch (double ratio) {
        player.setTimeStretch(ratio);
        restartDebounceTimer.schedule();
    }
    public double getTimeStretch () {
        return player.getTimeStretch();
    }
    public void setPitchChange(double value) {
        player.setPitchChange(value);
        restartDebounceTimer.schedule();
    }
    public double getPitchChange() {return player.getPitchChange();}

    public double getCurrentTime () {return currentTime;}

    public double getStartLoopTime() {return player.getStartLoopTime();}

    /**
     * Turning the loop on spans from the engine's current time to the end of the file; turning it
     * off clears both bounds.
     */
    public void setLooping (boolean looping)
    {
        post(() -> {
            if (looping) {
                player.setStartLoopTime(player.getTime());
                player.setEndLoopTime(player.getCurrentFileLength());
            } else {
                player.resetLoop();
            }
        });
    }

    public boolean isLooping () {return player.hasLoop();}

    /**
     * Shuffle is saved as SHUFFLE_TRACKS or OFF from the engine's boolean, and repeat as its enum
     * integer. Time comes from the cached currentTime rather than the engine.
     */
    public void saveState (final com.evvitro.loudplayer.playlist.PlayerState playerState)
    {
        playerState.setRandomMode(player.getRandomMode() ? BasePlayerService.ShuffleMode.SHUFFLE_TRACKS : BasePlayerService.ShuffleMode.OFF);
        playerState.setSongPath(player.getCurrentFilePath());
        playerState.setRandomSeed(player.getRandomSeed());
        playerState.setStartLoop((float) player.getStartLoopTime());
        playerState.setEndLoop((float) player.getEndLoopTime());
        playerState.setRepeatMode(player.getRepeatMode().swigValue());
        playerState.setCurTime((float) currentTime);
        playerState.setSpeed((float) getTimeStretch());
        playerState.setPitch((float) getPitchChange());
    }

    /**
     * Call before loadPlaylistDeferred. Time and loop bounds are only staged here and are applied
     * when loadPlaylist opens the track. The result is true when any value is non-zero or the loop
     * end exceeds its start; a saved speed of 1.0 alone already gives true.
     */
    public boolean restoreState (final com.evvitro.loudplayer.playlist.PlayerState playerState)
    {
        currentTime = playerState.getCurTime();
        restoreTimePending = true;
        loopStartTime = playerState.getStartLoop();
        loopEndTime = playerState.getEndLoop();
        setRepeatModeDeferred(OptiPlayer.RepeatMode.swigToEnum(playerState.getRepeatMode()));
        randomSeed = playerState.getRandomSeed();
        player.setRandomSeed(randomSeed);
        double state_pitch = playerState.getPitch();
        setPitchChange(state_pitch);
        double state_speed = playerState.getSpeed();
        setTimeStretch(state_speed);
        return (state_pitch != 0. || state_speed != 0. || loopStartTime > 0. || loopEndTime > loopStartTime);
    }

    public void loadPlaylistDeferred (final StringVector items,
                                      final String targetPath,
                                      final long playlistId,
                                      final PlaylistCallback callback)
    {
        post(() -> AudioPlayer.this.loadPlaylist(items, targetPath, playlistId, callback));
    }

    public void replaceOrAddDeferred (final StringVector playlist, final boolean replace, final boolean reset)
    {
        post(() -> AudioPlayer.this.replaceOrAddFiles(replace, reset, playlist));
    }

    /**
     * Every call needs a matching release.
     */
    public void bind() {
        AppLog.log("AudioPlayer binded");
        ++bindCount;
    }

    /**
     * Tagged with rmsToken, so cancelPending, called by startPlayer and stopPlaybackIfActive,
     * cannot drop it.
     */
    public void setRmsCallbackDeferred (RMSPlayerCallbackInterface callback, double intervalMs, long waveLength)
    {
        AppLog.log("Cover : RMS Callback set (deffered)");
        postWithToken(() -> AudioPlayer.this.setRmsCallbackNow(callback, intervalMs, waveLength), rmsToken);
    }

    public void setRandomModeDeferred (boolean randomMode)
    {
        post(() -> AudioPlayer.this.setRandomModeNow(randomMode));
    }

    public boolean isRandomMode() {return player.getRandomMode();}

    /**
     * Its methods are invoked on the player thread from loadPlaylist.
     */
    public interface PlaylistCallback
    {
        void onTrackAdded(String trackPath);
        void onTrackFailed(String trackPath);
        void onLoadFinished(boolean success);
    }

    public interface CompletionCallback
    {
        void onComplete();
    }
    
    public void play ()
    {
        post(AudioPlayer.this::playNow);
    }
    
    public void saveSettings ()
    {
        saveSettingsTo(appContext.getSharedPreferences(getEqPrefsName(), Context.MODE_PRIVATE));
    }
    
    public boolean refreshAutoEq ()
    {
        return setAutoEq(ViewUtils.isCarMode(appContext));
    }

    /**
     * Snapshots the engine's current effect state. The legacy BassBoostOn key is dropped when the
     * stored Version is below 2. Writing Version 4 and EqVersion 3 makes later loads skip every
     * migration. apply writes asynchronously.
     */
    public void saveSettingsTo (final SharedPreferences sharedPref)
    {
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("EqOn", player.getEqualizer());
        editor.putInt("BassMode", player.getBassBoost().swigValue());
        if (sharedPref.getInt("Version", 0) < 2) {
            editor.remove("BassBoostOn");
        }
        editor.putFloat("BassLevel",(float)player.getBassBoostLevel());
        long bandsCount = player.getEqualizerBandsNb();
        editor.putLong("EqBandsNumber", bandsCount);
        for (long band = 0; band < bandsCount; ++band){
            editor.putFloat("EqBand" + band, (float)player.getEqualizerLevel(band));
        }
        editor.putInt("EqPreset", player.getEqPreset());
        editor.putInt("EqVersion", 3);
        editor.putFloat("AmpLevel", (float)player.getAmpLevel());
        editor.putInt("AmpMode", player.getAmpMode().swigValue());
        editor.putBoolean("Amplifier", hasAmplifier());
        editor.putFloat("EqGain", (float)player.getEqGain());
        editor.putInt("Version", 4);
        editor.apply();
    }

    public double getEqMaxLevel ()
    {
        return player.getEqMaxLevel();
    }
    
    public void loadSettingsFromPrefs ()
    {
        loadSettings(appContext.getSharedPreferences(getEqPrefsName(), Context.MODE_PRIVATE));
    }
    
    public boolean hasEqualizer () {return player.hasEqualizer();}
    public boolean isEqualizerOn () {return player.getEqualizer();}
    public long getEqualizerBandsCount ()
    {
        return player.getEqualizerBandsNb();
    }
    
    public double getEqualizerFreq (long band)
    {
        return player.getEqualizerFreq(band);
    }
    
    public double getEqualizerLevel (long band)
    {
        return player.getEqualizerLevel(band);
    }
    
    public int getEqPreset ()
    {
        return player.getEqPreset();
    }
    
    public long getEqPresetNumber ()
    {
        return player.getEqPresetNumber();
    }
    
    public String getEqPresetName (long preset)
    {
        return player.getEqPreset(preset);
    }
    
    /**
     * Every value is applied by posting a task, and applySettingsChanged is posted last. A missing
     * Version counts as 4, so fresh preferences skip the migrations. A missing EqVersion counts as
     * 0, which skips the equalizer block entirely.
     */
    public void loadSettings (final SharedPreferences sharedPref)
    {
        int eqPreset, version, eqVersion;
        version = sharedPref.getInt("Version", 4);
        eqPreset = 0;
        eqVersion = sharedPref.getInt("EqVersion", 0);
        if (eqVersion > 0) {
            eqPreset = sharedPref.getInt("EqPreset", 0);
            // Preset numbers saved before EqVersion 3 shift up by one from 3 onward in built-in
            // mode: a stored 3 becomes 4.
            if (eqVersion < 3 && eqPreset >= 3 && legacyEqMode) { ++eqPreset; }
            setEqualizerPresetDeferred(eqPreset, null);
            long bandsCount = sharedPref.getLong("EqBandsNumber", 0);
            for (long band = 0; band < bandsCount; ++band) {
                setEqualizerLevelDeferred(band, sharedPref.getFloat("EqBand" + band, 0));
            }
            setEqualizerDeferred(sharedPref.getBoolean("EqOn", false));
        }
        // Before Version 2 only a boolean was stored; it maps to BASS_NORMAL or BASS_OFF, and no
        // bass level is restored.
        if (version < 2) {
            if (sharedPref.getBoolean("BassBoostOn", false)) {
                setBassBoostDeferred(OptiPlayer.BassBoostMode.BASS_NORMAL);
            } else {
                setBassBoostDeferred(OptiPlayer.BassBoostMode.BASS_OFF);
            }
        } else
        {
            setBassBoostDeferred(
                    OptiPlayer.BassBoostMode.swigToEnum(
                            sharedPref.getInt(
                                    "BassMode",
                                    OptiPlayer.BassBoostMode.BASS_OFF.swigValue()
                            )
                    )
            );
            setBassLevel(sharedPref.getFloat("BassLevel", 13.5f));
        }
        setAmpLevelDeferred(sharedPref.getFloat("AmpLevel", -12f));
        int ampMode = sharedPref.getInt("AmpMode", OptiPlayer.AmpMode.AMP_LOUD.swigValue());
        // Before Version 3 the amp mode used other integers; 2 to 5 are remapped, and anything
        // else becomes AMP_LOUD.
        if (version < 3) {
            switch (ampMode) {
                case 5: ampMode = OptiPlayer.AmpMode.AMP_MAX.swigValue(); break;
                case 2: ampMode = OptiPlayer.AmpMode.AMP_LIGHT.swigValue(); break;
                case 3: ampMode = OptiPlayer.AmpMode.AMP_MODERATE.swigValue(); break;
                case 4: ampMode = OptiPlayer.AmpMode.AMP_LOUD.swigValue(); break;
                default: ampMode = OptiPlayer.AmpMode.AMP_LOUD.swigValue();
            }
        }
        // A stored integer with no matching enum makes swigToEnum throw IllegalArgumentException,
        // which falls back to AMP_LOUD.
        try {
            setAmpModeDeferred(OptiPlayer.AmpMode.swigToEnum(ampMode));
        } catch (IllegalArgumentException e) {
            setAmpModeDeferred(OptiPlayer.AmpMode.AMP_LOUD);
        }
        if (eqVersion >= 3) {
            setEqGainDeferred(sharedPref.getFloat("EqGain", 1f));
        }
        setAmplifierDeferred(sharedPref.getBoolean("Amplifier", true));
        post(() -> AudioPlayer.this.applySettingsChanged());
    }
    
    public void setEqualizerDeferred (boolean eqOn)
    {
        post(() -> AudioPlayer.this.setEqualizerNow(eqOn));
    }
    
    public void setEqualizerPresetDeferred (final long preset, final CompletionCallback completion)
    {
        post(() -> AudioPlayer.this.setEqualizerPresetNow(preset, completion));
    }
    
    public void setEqualizerLevelDeferred (long band, double level)
    {
        post(() -> AudioPlayer.this.setEqualizerLevelNow(band, level));
    }
    
    public double getEqGain ()
    {
        return player.getEqGain();
    }
    
    public void setEqGainDeferred (float newGain)
    {
        post(() -> AudioPlayer.this.setEqGainNow(newGain));
    }
    
    /**
     * Settings are saved under the old file name before autoEq flips, then loaded from the new
     * one. Returns the current value whether or not it changed.
     */
    public boolean setAutoEq (boolean enabled)
    {
        if (autoEq != enabled) {
            saveSettings();
            autoEq = enabled;
            loadSettingsFromPrefs();
        }
        return autoEq;
    }

    public void broadcastControlsChanged()
    {
        Intent intent = new Intent("com.evvitro.LoudPlayer.AudioPlayer.CONTROLS_CHANGED");
        broadcaster.sendBroadcast(intent);
    }
    
    public void broadcastSettingsChanged ()
    {
        Intent intent = new Intent("com.evvitro.LoudPlayer.AudioPlayer.SETTINGS_CHANGED");
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * AMPLI_VALUE is sent only while playing: the amplifier level minus 12 minus the amp level,
     * for example 3 - 12 - (-12) = 3, or 0 without an amplifier. TIME_VALUE is always sent.
     */
    private void broadcastProgress()
    {
        Intent intent = new Intent("com.evvitro.LoudPlayer.AudioPlayer.IN_PROGRESS");
        if (isPlaying()) {
            if (hasAmplifier()) {
                intent.putExtra("AMPLI_VALUE", getAmpliLevel() - 12. - getAmpLevel());
            } else {
                intent.putExtra("AMPLI_VALUE", 0.);
            }
        }
        intent.putExtra("TIME_VALUE", getCurrentTime());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Holds the status for a delayed broadcast so that broadcastTimer can send it later.
     */
    class StatusBroadcastTask implements Runnable {

        OptiPlayer.Status status;

        void setStatus(OptiPlayer.Status s) {
            status = s;
        }

        public void run(){broadcastStatus(status);}
    }

    private void broadcastStatus (@NonNull OptiPlayer.Status playerStatus)
    {
        Intent intent = new Intent("com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED");
        intent.putExtra("STATUS_VALUE", playerStatus.swigValue());
        AppLog.log("Broadcasting " + playerStatus.toString());
        broadcaster.sendBroadcast(intent);
    }

    /**
     * CLOSED is broadcast only after the 750 ms timer. Any later status other than CONTENT_CHANGED
     * cancels it, so a CLOSED followed quickly by OPENED never reaches listeners. CONTENT_CHANGED
     * is sent without cancelling the pending CLOSED.
     */
    private void handleStatus (OptiPlayer.Status newStatus) {
        if (newStatus.equals(OptiPlayer.Status.CLOSED)) {
            // schedule Closed state broadcasting for later
            statusNotifier.setStatus(newStatus);
            broadcastTimer.schedule();
        } else {
            if (!newStatus.equals(OptiPlayer.Status.CONTENT_CHANGED)) {
                broadcastTimer.cancelPending();
            }
            broadcastStatus(newStatus);
        }
    }

    /**
     * Returns only stored statuses, so it never reports NEW_FILE, CONTENT_CHANGED or
     * END_LOOP_REACHED.
     */
    public OptiPlayer.Status getStatus () 
    {
        OptiPlayer.Status st;
        statusLock.readLock().lock();
        st = status;
        statusLock.readLock().unlock();
        return st;
    }

    public static boolean isPlayingStatus (@NonNull OptiPlayer.Status state)
    {
        return state.equals(OptiPlayer.Status.PLAYING);
    }

    public static boolean isLoadingOrLoaded (@NonNull OptiPlayer.Status state)
    {
        return state.equals(OptiPlayer.Status.STARTING) || state.equals(OptiPlayer.Status.LOADED);
    }

    /**
     * False after release. With an empty list it compares the index with -1.
     */
    public boolean isLastFile () {
        return null != player &&
                (player.getCurrentFileIndex() == (player.getFilesNumber() - 1));
    }

    public boolean isPlaying () 
    {
        return isPlayingStatus(getStatus());
    }

    public void setAmpModeDeferred (final OptiPlayer.AmpMode amplifierMode)
    {
        post(() -> AudioPlayer.this.setAmpModeNow(amplifierMode));
    }

    public OptiPlayer.AmpMode getAmpMode ()
    {
        return player.getAmpMode();
    }
    
    public boolean isStopped ()
    {
        return isClosed(getStatus());
    }
    
    /**
     * Active means PLAYING, STARTING or LOADED; startPlayer refuses to start in these states.
     */
    public boolean isActive () 
    {
        OptiPlayer.Status state = getStatus();
        return isPlayingStatus(state) || isLoadingOrLoaded(state);
    }
    
    public void setBassBoostDeferred (final OptiPlayer.BassBoostMode bassBoostState)
    {
        post(() -> AudioPlayer.this.setBassBoostNow(bassBoostState));
    }
    
    public OptiPlayer.BassBoostMode getBassBoost ()
    {
        return player.getBassBoost();
    }
    
    public boolean hasBassBoost () {return player.hasBassBoost();}
    
    public void setBassLevel (double strength)
    {
        post(() -> AudioPlayer.this.setBassBoostLevelNow(strength));
    }
    
    public double getBassBoostLevel ()
    {
        return player.getBassBoostLevel();
    }
    
    public void setAmplifierDeferred (boolean amplifierOn)
    {
        post(() -> AudioPlayer.this.setAmplifierNow(amplifierOn));
    }
    
    public boolean hasAmplifier ()
    {
        return player.hasAmplifier();
    }
    
    public void setAmpLevelDeferred (double level)
    {
        post(() -> AudioPlayer.this.setAmpLevelNow(level));
    }
    
    public double getAmpLevel ()
    {
        return player.getAmpLevel();
    }
    
    /**
     * Uses the cached currentTime, not the engine's own clock.
     */
    public double getAmpliLevel ()
    {
        return player.getAmpliLevel(currentTime);
    }

    /**
     * Drops queued default-token tasks first, so a pending preload or play cannot run after the
     * stop. Returns whether a stop was posted; callers use that to decide whether to restart
     * later.
     */
    public boolean stopPlaybackIfActive ()
    {
        final boolean doStop = isActive();
        if (doStop) {
            cancelPending();
            AppLog.log("Stop");
            post(AudioPlayer.this::stopNow);
        }
        return doStop;
    }

    /**
     * Only default-token tasks are removed.
     */
    public void cancelPending () {
        if (playerHandler != null) {
            playerHandler.removeCallbacksAndMessages(defaultToken);
        }
    }

    public static boolean isClosed (@NonNull OptiPlayer.Status state) {
        return state.equals(OptiPlayer.Status.CLOSED);
    }

    public void updateStatus (OptiPlayer.Status newStatus) {
        if (!(newStatus.equals(OptiPlayer.Status.NEW_FILE) ||
                newStatus.equals(OptiPlayer.Status.CONTENT_CHANGED) ||
                newStatus.equals(OptiPlayer.Status.END_LOOP_REACHED))) {
            statusLock.writeLock().lock();
            status = newStatus;
            statusLock.writeLock().unlock();
        }
    }

    public void exitApp ()
    {
        player.exitApp();
    }

    /**
     * For requests made on API 26 and later this runs on the main looper. On loss, focusLost is
     * set before the stop is posted, so the resulting STOPPED status skips abandoning focus; it is
     * reset when nothing was active to stop. GAIN restarts only after such a stop. Ducking stops
     * playback only below API 26, and is ignored here from API 26 on.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                focusLost = true;
                if (stopPlaybackIfActive()) {
                    AppLog.log("Focus loss");
                } else {
                    focusLost = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusLost = true;
                if (!stopPlaybackIfActive()) {
                    focusLost = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (focusLost) {
                    startPlayer();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    focusLost = true;
                    if (stopPlaybackIfActive()) {
                        AppLog.log("Focus duck");
                    } else {
                        focusLost = false;
                    }
                }
                break;
            default:
        }
    }
}
