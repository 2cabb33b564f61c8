/*
 * Runs a media browser service that owns one AudioPlayer and turns play requests into a list of
 * song URIs queued on that player. Requests arrive as intents, local broadcasts, browser calls or
 * public play methods. Most of them set library filters on mediaStore or build a "current"
 * playlist in playlistDao, then move to the service thread, where playPlaylistNow or a loader
 * callback resolves URIs and calls queueSongs. Player status broadcasts drive onPlayerStatus,
 * which saves state to the "PlayerServiceState" preferences, counts starts that never reached a
 * stop, informs the media session and redraws the notification. currentUri carries the song to
 * start from between these steps, and pendingRestore marks a restored queue that must load without
 * playing. onCreate must run first, since it builds the player, threads, stores and receivers that
 * most other methods use.
 */
package com.evvitro.loudplayer.main;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.acsp.OptiPlayer.Status;
import com.evvitro.acsp.StringVector;
import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.playlist.Playlist;
import com.evvitro.loudplayer.playlist.PlaylistDao;
import com.evvitro.loudplayer.playlist.PlaylistItem;
import com.evvitro.loudplayer.playlist.PlayerState;
import com.evvitro.loudplayer.playlist.StateHistoryStore;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.artwork.AppLog;
import app.artwork.ArtworkListAdapter;
import app.artwork.BitmapUtils;
import app.artwork.DeferredTask;
import app.artwork.PathUtils;
import app.artwork.RecyclingBitmapDrawable;
import app.artwork.ViewUtils;
import app.playback.session.AudioPlayer;
import app.playback.session.SessionController;
import y0.ThemeColors;
import app.music.BrowserTree;
import app.music.MusicQuery;
import app.music.TrackInfo;

/**
 * Base media service: playback control, queue loading and the media notification.
 */
public abstract class BasePlayerService extends MediaBrowserServiceCompat implements SessionController.PlayerHost,
       Loader.OnLoadCompleteListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    /**
     * How a request orders its queue. SHUFFLE_TRACKS turns on the player's random mode.
     * SHUFFLE_ALBUMS shuffles a copy of the playlist's items in playPlaylistNow. OFF plays in
     * order. In the PLAY_MUSIC branch of handleIntent, KEEP leaves the random flag as the player
     * already has it.
     */
    public enum ShuffleMode { KEEP, SHUFFLE_TRACKS, SHUFFLE_ALBUMS, OFF }

    /** Player of the running service instance. */
    private static AudioPlayer sPlayer;

    /**
     * Decoded once in onCreate from the default cover drawable. It is static, so it is shared by
     * every instance in the process.
     */
    public static Bitmap defaultCover;

    /**
     * Returned by onBind for any bind action other than the media browser one, giving same-process
     * clients the service object itself.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Session wrapper: it receives status changes and media button intents, and its metadata
     * supplies the notification's title, text and icon.
     */
    private SessionController mediaHelper;
    private BrowserTree browserHelper;
    /**
     * Handler on serviceThread. Queue building (playlist resolution, tree scanning, song list
     * hand-off) is posted here so it stays off the main thread. It is set to null in onDestroy.
     */
    private Handler serviceHandler;
    private HandlerThread serviceThread;
    /**
     * Handler on toastThread, used only by LongToast, whose loop sleeps between snackbar
     * refreshes.
     */
    private Handler toastHandler;
    private HandlerThread toastThread;
    /**
     * Main-looper handler. Toasts and calls that must run on the main thread go through
     * postOnUiThread to this handler.
     */
    private Handler uiHandler;
    private LongToast longToast;
    /**
     * Library record of the file the player last reported as OPENED or NEW_FILE. It is null before
     * that or when the path is unknown to the library.
     */
    private TrackInfo currentSong;
    /** URI of the song to resume first when the playlist finishes loading during restore. */
    private String currentUri = null;
    /**
     * Set while a queue loaded by restoreState is pending. The load callback consumes it instead
     * of starting the player, and CAN_AUTOSTART defers while it is set and the player is stopped.
     */
    private boolean pendingRestore = false;
    /**
     * Raised on every PLAYING or NEW_FILE status, persisted as "CurrentCount" in saveState, read
     * back in restoreState, and zeroed only by resetPlayCount.
     */
    private int playCount = 0;

    /**
     * Package-private so same-package classes can use it. It is null before onCreate and after
     * onDestroy.
     */
    AudioPlayer player;
    protected MusicQuery mediaStore;
    protected PlaylistDao playlistDao;
    protected StateHistoryStore historyStore;

    /**
     * The first HEADSET_PLUG delivery only sets headsetReady. That action is a sticky broadcast,
     * so registering the receiver hands over the last stored plug state at once. Skipping it keeps
     * registration from starting or stopping playback. Later deliveries compare state against
     * headsetPlugged, so a repeated plug or unplug does nothing.
     */
    private boolean headsetPlugged = false;
    private boolean headsetReady = false;
    /**
     * Set by the first onStartCommand, so the saved session is restored with autoplay only once
     * per service instance.
     */
    private boolean started = false;
    /**
     * Once set, CAN_AUTOSTART no longer falls back to shuffling the whole library, so that
     * fallback fires at most once per service life.
     */
    private boolean autostartQueried = false;
    /**
     * Id of the stored playlist being played. It is -1 when the queue came from a library query
     * (startPlaybackQueue) or no playlist exists yet. It is saved with the state and used by
     * getCurrentPlaylist.
     */
    protected long currentPlaylistId = -1L;
    /**
     * Non-null only while a sleep countdown runs. showNotification reads it to pick the timer
     * status icon.
     */
    private CountDownTimer sleepTimer = null;

    /**
     * Read from "auto_play" in readPreferences. Together with car mode, it decides whether headset
     * plug-in and autostart may start playback.
     */
    private boolean autoPlay = true;
    /**
     * True from a play request until queueSongs runs, or until a failure path in playPlaylistNow
     * clears it. While it is true, toggle and autostart requests set the player's suppress flag
     * instead of starting.
     */
    private boolean loading = false;
    private boolean greyCover = false;
    /**
     * Style last applied by getTheme. Keeping it means the same style is not reapplied on every
     * call.
     */
    private int themeResId = 0;

    /**
     * Deferred call to leaveForeground. onPlayerStatus schedules it on STOPPED and OPENED and
     * cancels it on STARTING, so the service leaves the foreground only if playback does not start
     * within the delay.
     */
    private final DeferredTask idleTimer = new DeferredTask(
        () -> this.leaveForeground(), 5000
    );

    /**
     * Switches the service out of foreground (after idle period).
     */
    private void leaveForeground() {
        // false keeps the notification on screen while the service stops being foreground, so the
        // user still sees the paused track and its controls.
        stopForeground(false);
        AppLog.log("Foreground stopped");
    }

    /** Forwards headset and control broadcasts to handleIntent. */
    protected final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * Falls back to shuffling the library when the requested song could not be queued.
     */
    private void onPlaybackFailed() {
        // Hides the loading message first. The shuffle fallback runs only when a start song had
        // been requested (currentUri set). It is posted to the main thread because
        // shuffleAllTracks shows a toast directly.
        sendStopLongToast(this);
        if (currentUri != null)
            postOnUiThread(this::shuffleAllTracks);
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status travels as its swig integer under "STATUS_VALUE". A missing extra reads
            // as 0 before conversion.
            Status status = Status.swigToEnum(intent.getIntExtra("STATUS_VALUE", 0));
            onPlayerStatus(status);
        }
    };

    private final BroadcastReceiver controlsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Lets the subclass react to the change first, then redraws the notification without
            // entering the foreground.
            onControlsChanged();
            showNotification(false);
        }
    };

    /**
     * Returns false only for a null or empty list, and callers such as playSongList treat that as
     * "nothing to play". loading is cleared before that check, so even a failed request ends the
     * loading state. Null and empty paths are skipped. For example, ["a", "", null, "b"] queues a
     * and b. true is returned even when every path was skipped or player is null.
     */
    boolean queueSongs(final List<String> songs) {
        loading = false;
        if (songs == null || songs.isEmpty()) {
            return false;
        }

        StringVector vec = new StringVector();
        for(String path : songs) {
            if (path == null || path.isEmpty())
                continue;
            vec.add(path);
        }

        if(player != null)
            player.loadPlaylistDeferred(vec, currentUri, currentPlaylistId, new AudioPlayer.PlaylistCallback() {
            @Override
            public void onTrackAdded(String path) {
                // showToastLater posts to the main looper, so the toast is created there whichever
                // thread makes this callback.
                showToastLater(R.string.start_shuffle_warn);
            }

            @Override
            public void onTrackFailed(String path) {
                showToastLater(R.string.song_removed);
            }

            @Override
            public void onLoadFinished(boolean loaded) {
                // The start song is used once: it is cleared when the load ends, so a later
                // request does not start from it by accident. A restored queue consumes
                // pendingRestore and stays stopped. Any other successful load starts playback.
                currentUri = null;
                if (pendingRestore)
                    pendingRestore = false;
                else if (loaded && player != null)
                    player.startPlayer();
            }
        });
        return true;
    }

    /**
     * Posts the toast to the main thread. Use this from service-thread or player callbacks instead
     * of showToast.
     */
    void showToastLater(int stringId) {
        postOnUiThread(() -> showToast(stringId));
    }

    /** Creates an artwork holder for the current player. */
    public ArtworkListAdapter createQueueAdapter() {
        // Shares this service's player and library with the adapter, and passes the grey-cover
        // preference read in readPreferences.
        return new ArtworkListAdapter(player, mediaStore, greyCover);
    }

    /**
     * Keeps whatever random mode the player already has. Called from playTreeUri through the main
     * thread.
     */
    private void playAlbumSong(long albumId, long songId) {
        playAlbum(albumId, songId, player.isRandomMode());
    }

    /**
     * Feeds a CLOSED status through the same handler the status broadcasts use, so session and
     * notification react as if the player had closed.
     */
    private void onPlayerClosed() {
        onPlayerStatus(Status.CLOSED);
    }

    /**
     * Runs on the service thread after a library query. An empty result is reported as CLOSED on
     * the main thread.
     */
    private void playSongList(List<String> results) {
        if(!queueSongs(results))
            postOnUiThread(this::onPlayerClosed);
    }

    /**
     * Entry point posted by playPlaylist; it runs on the service thread.
     */
    private void playPlaylistOnService(long id, long positionHint, ShuffleMode shuffleMode, boolean checkDefaultPlaylist) {
        playPlaylistNow(id, positionHint, shuffleMode, checkDefaultPlaylist);
    }

    /**
     * Runs on the service thread. The loading message stays up for the whole tree scan and is
     * hidden when playTreeUri returns.
     */
    private void openUriInternal(Uri uri) {
        sendLongToast(this, getString(R.string.music_loading));
        playTreeUri(uri);
        sendStopLongToast(this);
    }

    /** Start a shuffled library playlist (all tracks). */
    private void shuffleAllTracks() {
        playSearch(null, ShuffleMode.SHUFFLE_TRACKS);
        Toast toast = Toast.makeText(this, R.string.start_shuffle_warn, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Any exception from creating or showing the toast is ignored, so a toast failure never
     * reaches the caller.
     */
    private void showToast(int stringId) {
        try {
            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e) {
            //Do nothing.
        }
    }

    /**
     * Restores the previous playback session, or writes default preferences when none was saved.
     *
     * @param autostart whether the saved playback should be restored.
     * @param force     default for the saved flag; true after a preferences reset.
     */
    private void restoreState(boolean autostart, boolean force) {
        // Registers this service every time restoreState runs. From then on, any
        // default-preference change calls readPreferences through onSharedPreferenceChanged.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);

        SharedPreferences prefs = getSharedPreferences("PlayerServiceState", Context.MODE_PRIVATE);
        // IsSaved defaults to force. After resetPreferences has wiped every file, the missing key
        // reads as true, so the restore path below runs instead of the first-run branch. On a
        // normal first start the key is missing and force is false, so default settings are
        // written and nothing is played.
        if (!prefs.getBoolean("IsSaved", force)) {
            pendingRestore = false;
            player.setTimeOffset(0);
            currentUri = null;
            SharedPreferences.Editor prefsEdit = defaultPrefs.edit();
            prefsEdit.putBoolean("enable_lock_screen", true);
            prefsEdit.putBoolean("auto_play", true);
            prefsEdit.putBoolean("use_bi_effects", true);
            prefsEdit.putBoolean("click_add_to_playlist", true);
            // Writing Version 4 means readPreferences skips its grey-cover migration, which runs
            // only for versions below 4.
            prefsEdit.putInt("Version", 4);
            prefsEdit.apply();
            return;
        }

        // Only after a reset: marks first run done and stores currentUri under "SongName" in the
        // default preferences.
        if (force) {
            CoverActivityBase.markFirstRunDone(this);
            SharedPreferences.Editor prefsEdit = defaultPrefs.edit();
            prefsEdit.putString("SongName", currentUri);
            prefsEdit.apply();
        }

        // Loads auto_play, grey_cover and the audio settings, whether or not playback is restored
        // next.
        readPreferences(defaultPrefs);
        // Without autostart, the saved position and start song are dropped and nothing is queued.
        // onCreate calls this path; the first onStartCommand may call again with autostart.
        if(!autostart) {
            player.setTimeOffset(0);
            currentUri = null;
            return;
        }

        // Set before anything is queued, so the restored queue loads paused instead of starting.
        pendingRestore = true;
        // PlayingCrash rises on STARTING and on the preload start in onPlayerStatus, and falls to
        // 0 on STOPPED. A value above 5 means six or more starts without a stop. For example, 6
        // shows the warning, resets the counter to 0 and shuffles the library instead of reopening
        // the saved song.
        int cnt = prefs.getInt("PlayingCrash", 0);
        AppLog.log("PlayingCrashCounter read = " + cnt);
        if(cnt > 5) {
            Toast toast = Toast.makeText(this, R.string.playing_crash_warn, Toast.LENGTH_LONG);
            toast.show();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("PlayingCrash", 0);
            edit.apply();

            //skip playing saved file : will trigger a crash
            pendingRestore = false;
            playSearch(null, ShuffleMode.SHUFFLE_TRACKS);
            return;
        }

        // Restores the play count, so it continues across service restarts.
        playCount = prefs.getInt("CurrentCount", 0);

        // The saved snapshot written by saveState is read back and replayed. restorePlayback may
        // block this thread while the media provider is not ready.
        PlayerState item = new PlayerState();
        item.loadPreferences(prefs);
        restorePlayback(item);
    }

    /**
     * Plays a playlist from the given index and optional shuffle mode.
     *
     * @param playlistId     target playlist id.
     * @param startIndex     queue index to start from (-1 for start).
     * @param shuffleMode    shuffle behavior for this playback.
     * @param defaultList    true to reset the library filters first.
     */
     private synchronized void playPlaylistNow(long playlistId, long startIndex,
                                      final ShuffleMode shuffleMode, boolean defaultList) {
        // synchronized on the service, so two playlist requests posted close together build their
        // queues one after the other.
        sendLongToast(this, getString(R.string.music_loading));

        AppLog.log("_playPlayList " + playlistId);

        // No stored playlist for this id: loading ends and, if a start song is set, it is opened
        // as a standalone file through openUri, which posts again to the service thread. The
        // shuffle fallback runs only when PlaylistDao does not consider this id the current
        // playlist.
        Playlist playlist = playlistDao.getPlaylist(playlistId);
        if (playlist == null) {
            AppLog.log("_playPlayList : playlist null");
            loading = false;
            if (currentUri != null) {
                // local file
                Uri uri = Uri.parse(currentUri);
                openUri(uri);
            }
            if(!PlaylistDao.isCurrentPlaylist(playlistId))
                onPlaybackFailed();
            return;
        }

        List<PlaylistItem> artists = new ArrayList<PlaylistItem>();
        // SHUFFLE_ALBUMS works on a copy, so the stored playlist keeps its order. Artist items in
        // the copy are expanded to their contents, all items are shuffled and saved, and the
        // artist rows are deleted. playlistId now names the copy, and that is the id stored as
        // current below.
        if (shuffleMode.equals(ShuffleMode.SHUFFLE_ALBUMS)) {
            playlist = playlistDao.copyPlaylist(playlist);
            playlistId = playlist.getId();
            List<PlaylistItem> songs = playlist.getSongs();
            for(PlaylistItem song : songs) {
                if(song.getType() == PlaylistItem.ItemType.ARTIST)
                    artists.add(song);
            }
            if (!artists.isEmpty())
                playlistDao.explodeContents(playlist, artists);
            playlist.shuffleSongs();
            playlistDao.saveContents(playlist);
            playlistDao.deleteContents(artists);
        }

        // startIndex is a position among the playlist's items, not a song id, and -1 skips this
        // block. A skipped block keeps any currentUri the caller set, as playAlbum and playArtist
        // do. Only a SONG item replaces currentUri.
        if(startIndex >= 0) {
            try {
                PlaylistItem item = playlist.getSongs().get((int) startIndex);
                if(item.getType() == PlaylistItem.ItemType.SONG) {
                    long id = item.getContentId();
                    currentUri = item.getUnresolvedSongUri();
                    // The item's own unresolved URI wins. A positive content id is resolved
                    // through the library only when that URI is absent.
                    if(currentUri == null && id > 0)
                        currentUri = mediaStore.getSongUriString(id);
                }
            }
            catch (IndexOutOfBoundsException e) {
                // Out of range, for example index 2 in a two-item list: the start song is cleared
                // and the queue starts from the player's default.
                AppLog.log("_playPlayList : Index incorrect :" + startIndex);
                currentUri = null;
            }
        }

        AppLog.log("_playPlayList : id=" + playlist.getId() + " name=" + playlist.getName() + " size=" + playlist.getSongs().size());
        // A default list clears the library filters first, so the playlist's songs are resolved
        // without album, artist or title restrictions.
        if (defaultList)
            refreshLibrary();
        List<String> songs = playlistDao.getPlaylistSongs(playlist);

        // A start song that the resolved list does not contain is played on its own, as a file
        // URI. The current playlist id is left unchanged.
        if (currentUri != null && songs != null && !songs.contains(currentUri)) {
            AppLog.log("_playPlayList : not in playlist");
            loading = false;
            openUri(Uri.parse(currentUri)); // local file
            if(!PlaylistDao.isCurrentPlaylist(playlist.getId()))
                onPlaybackFailed();
            return;
        }

        // The current id is set only after every fallback has been ruled out. Random mode follows
        // SHUFFLE_TRACKS only, because SHUFFLE_ALBUMS order is already baked into the copy.
        // Repeat-all is skipped during a restore so that the repeat mode restored by
        // player.restoreState survives.
        currentPlaylistId = playlistId;
        player.setRandomModeDeferred(shuffleMode.equals(ShuffleMode.SHUFFLE_TRACKS));
        if (!pendingRestore)
            player.setRepeatModeDeferred(RepeatMode.REPEAT_ALL);
        queueSongs(songs);
        sendStopLongToast(this);
    }

    /** Plays the audio files of a document tree, or the single file the URI points to. */
    private void playTreeUri(Uri uri) {
        if (uri == null)
            return;

        // songs collects audio files found in a document tree. firstSong is the first one in
        // listing order, or the single file when the URI is not a tree.
        List<String> songs = new ArrayList<>();
        int startIndex = 0;
        String firstSong = null;
        boolean isDirectory = false;
        try {
            // Any exception while treating the URI as a tree is logged, and leaves songs empty and
            // firstSong null, so the URI is then handled as a single file.
            DocumentFile tree = DocumentFile.fromTreeUri(this, uri);
            if (tree != null) {
                isDirectory = tree.isDirectory();
                for (DocumentFile file : tree.listFiles()) {
                    if (file.isFile()) {
                        String type = file.getType();
                        // Counts a file as audio by its MIME type: any "audio/" type, or
                        // "application/ogg".
                        if (type != null && (type.startsWith("audio/") || type.equals("application/ogg"))) {
                            if (firstSong == null)
                                firstSong = file.getUri().toString();
                            songs.add(file.getUri().toString());
                            // Sorting after each add keeps songs ordered by URI string. firstSong
                            // still keeps the first file in listing order.
                            Collections.sort(songs);
                        }
                    }
                }
            }
            else {
                isDirectory = false;
            }
        }
        catch (Exception e) {
            AppLog.log("URI is not a tree URI " + uri);
        }

        // A directory with no audio ends with a "not found" message. For a single file,
        // mediaStore.cacheUriFile supplies the string that is then looked up in the library.
        if (firstSong == null) {
            if (isDirectory) {
                sendLongToast(this, getString(R.string.song_not_found));
                return;
            }
            firstSong = mediaStore.cacheUriFile(uri);
        }

        // A file known to the library is switched to its library URI form, so later contains() and
        // equals() checks compare strings in the same form the library returns.
        TrackInfo track = mediaStore.getSongFromUri(firstSong);
        long songId = track != null ? track.getId() : -1;
        long albumId = track != null ? track.getAlbumId() : -1;
        if (songId >= 0)
            firstSong = mediaStore.getSongUriString(songId);

        // Single file only. With no album, the file plays alone. A library song with a valid album
        // starts its whole album from that song on the main thread and returns. Otherwise the
        // album's songs are fetched with the file as start song. If the file is missing from that
        // list, the list becomes just the file.
        if (songs.isEmpty()) {
            if (albumId == -1) {
                songs.add(firstSong);
            }
            else {
                if (songId >= 0 && albumId >= 0) {
                    // library song: play its whole album
                    if (player != null) {
                        postOnUiThread(() -> playAlbumSong(albumId, songId));
                    }
                    return;
                }
                songs = mediaStore.getSongsForAlbum(albumId);
                currentUri = firstSong;
            }
            if (songs.isEmpty() || !songs.contains(firstSong)) {
                songs.clear();
                songs.add(firstSong);
            }
        }

        // Always starts a fresh current playlist, so files opened this way never change an
        // existing playlist.
        Playlist playlist = getCurrentPlaylist(true, false);
        int index = 0;
        // startIndex must match the song's position in the new playlist, so index is rolled back
        // for each path the library does not know. For example, with [x unknown, b, c] and
        // currentUri c, x leaves index at 0, b moves it to 1, and c gets startIndex 1. That is c's
        // position in the playlist [b, c].
        for (String path : songs) {
            if (path.equals(currentUri))
                startIndex = index;
            index++;
            TrackInfo info = mediaStore.getSongFromUri(path);
            if (info == null) {
                Log.w("LOUDPLAYER", "Song path " + path + " unknown");
                index--;
                continue;
            }
            playlistDao.addSong(playlist, info);
        }

        if (player != null)
            playPlaylistNow(playlist.getId(), startIndex, player.isRandomMode() ? ShuffleMode.SHUFFLE_TRACKS : ShuffleMode.OFF, true);
    }

    /**
     * Returns the current playlist, or a new current playlist when asked or when none is set.
     *
     * @param createNew    true to always start a new current playlist.
     * @param keepPlaylist false to work on a copy of the existing playlist.
     */
    protected Playlist getCurrentPlaylist(boolean createNew, boolean keepPlaylist) {
        // Without createNew and with a current id, the stored playlist is loaded. When
        // keepPlaylist is false, a copy becomes current instead. In every path currentPlaylistId
        // ends up naming the returned playlist.
        long id = currentPlaylistId;
        Playlist playlist;
        if (id != -1 && !createNew) {
            playlist = playlistDao.getPlaylist(id);
            if (!keepPlaylist)
                playlist = playlistDao.copyPlaylist(playlist);
            currentPlaylistId = playlist.getId();
        }
        else {
            playlist = playlistDao.createCurrentPlaylist();
            currentPlaylistId = playlist.getId();
        }
        AppLog.log("getCurrentPlayList : playlist " + currentPlaylistId + " of size " + playlist.getSongs().size());
        return playlist;
    }

    /**
     * songStartId above 0 sets the start song. 0 or below leaves any earlier currentUri in place.
     * The new playlist holds a single ALBUM item, so index 0 in playPlaylistNow is not a SONG and
     * does not override currentUri.
     */
    public void playAlbum(long id, long songStartId, boolean random) {
        AppLog.log("Playing album " + id + " song=" + songStartId);
        if(songStartId > 0)
            currentUri = mediaStore.getSongUriString(songStartId);

        // The album filter is set before queuing, so captureState records this album id and a
        // restore can replay the same album.
        mediaStore.setAlbumIdFilter(id);
        long playlistId = playlistDao.addToNewCurrentPlaylist(new PlaylistItem(PlaylistItem.ItemType.ALBUM, id));

        currentPlaylistId = playlistId;
        playPlaylist(playlistId, 0, random ? ShuffleMode.SHUFFLE_TRACKS : ShuffleMode.OFF, false);
    }

    /**
     * Same flow as playAlbum, with an ARTIST item and the artist filter. The shuffle mode is
     * passed through, so SHUFFLE_ALBUMS can expand and shuffle the artist's contents in a copy.
     */
    public void playArtist(long id, long songStartId, ShuffleMode shuffleMode) {
        AppLog.log("Playing artist " + id + " song=" + songStartId);
        if(songStartId > 0)
            currentUri = mediaStore.getSongUriString(songStartId);

        mediaStore.setArtistIdFilter(id);
        long playlistId = playlistDao.addToNewCurrentPlaylist(new PlaylistItem(PlaylistItem.ItemType.ARTIST, id));

        currentPlaylistId = playlistId;
        playPlaylist(playlistId, 0, shuffleMode, false);
    }

    /** Plays a history entry, or the last saved state when the id is negative. */
    void playHistoryItem(long id) {
        // A negative id replays the last saved state from preferences. An id missing from the
        // history store is ignored.
        if (id < 0) {
            restoreLastPlaylist();
        }
        else {
            PlayerState item = historyStore.getById(id);
            if (item != null)
                restorePlayback(item);
        }
    }

    /**
     * Clears the library filters and marks the service as loading, then returns at once. The queue
     * is built later on the service thread.
     */
    public void playPlaylist(long id, long startIndex, ShuffleMode shuffleMode, boolean defaultList) {
        mediaStore.reset();
        AppLog.log("Playing playlist " + id + " rank=" + startIndex + " random=" + shuffleMode);
        loading = true;
        runOnServiceThread(() -> playPlaylistOnService(id, startIndex, shuffleMode, defaultList));
    }

    public void playQuery(String substring, long songId, ShuffleMode shuffleMode, long genreId) {
        AppLog.log("Playing query " + substring + " song=" + songId + " random=" + shuffleMode + " genre=" + genreId);

        // Only a positive song id sets a start song. Anything else clears it, so the queue starts
        // from the player's default.
        if (songId > 0)
            currentUri = mediaStore.getSongUriString(songId);
        else
            currentUri = null;

        // SHUFFLE_ALBUMS is handed to the subclass's album query. Otherwise a genre id other than
        // -1 takes precedence over the title substring, which may be null to match everything.
        if(shuffleMode.equals((ShuffleMode.SHUFFLE_ALBUMS))) {
            playAlbumQuery(-1, genreId, substring, shuffleMode);
        }
        else {
            if(genreId != -1)
                mediaStore.setGenreIdFilter(genreId);
            else
                mediaStore.setTitleFilter(substring);
            startPlaybackQueue(shuffleMode.equals(ShuffleMode.SHUFFLE_TRACKS));
        }
    }

    /** Loads the songs matching the library filters; the result arrives in onLoadFinished. */
    private void startPlaybackQueue(boolean random) {
        // -1 marks the queue as coming from a query, not a stored playlist. Results arrive through
        // onLoadComplete and collectSongIds. Without storage permission the loader is registered
        // but never started, and loading stays true.
        currentPlaylistId = -1;
        player.setRandomModeDeferred(random);
        Loader query = mediaStore.buildQuery();
        loading = true;
        query.registerListener(0, this);
        if (hasStoragePermission())
            query.startLoading();
    }

    public void playSearch(String query, ShuffleMode shuffleMode) {
        playQuery(query, -1, shuffleMode, -1);
    }

    /**
     * Implemented by subclasses. Besides PLAY_MUSIC, playQuery uses it for SHUFFLE_ALBUMS.
     */
    public abstract void playAlbumQuery(long genreId, long dirId, String filter, ShuffleMode shuffleMode);

    public abstract void playTrackQuery(String filter, ShuffleMode shuffleMode, boolean clear);

    public abstract void playAllTracks(ShuffleMode shuffleMode);

    /**
     * The song id becomes both the library song filter and a single SONG item at index 0, so
     * playPlaylistNow resolves that item as the start song.
     */
    public void playSong(long songId) {
        AppLog.log("Playing song " + songId);
        mediaStore.setSongId(songId);

        long playlistId = playlistDao.addToNewCurrentPlaylist(new PlaylistItem(PlaylistItem.ItemType.SONG, songId));
        currentPlaylistId = playlistId;
        playPlaylist(playlistId, 0, ShuffleMode.OFF, false);
    }

    boolean hasStoragePermission() {
        // Uses whichever audio permission CoverActivityBase reports for this platform level.
        return ContextCompat.checkSelfPermission(this, CoverActivityBase.getAudioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public void openUri(Uri uri) {
        // Only posts the work; the URI is scanned and queued on the service thread.
        runOnServiceThread(() -> openUriInternal(uri));
    }

    /** Clears the play history. */
    void clearHistory() {
        historyStore.clearHistory();
    }

    protected void refreshLibrary() {
        mediaStore.reset();
    }

    @Override
    public long getTrackNumber() {
        return player.getCurrentFileIndex();
    }

    public void resetPreferences() {
        // Lists the standard shared_prefs folder under the app's data directory. Each file is
        // cleared through the SharedPreferences API with a synchronous commit, then the file is
        // deleted.
        File prefsDir = new File(getFilesDir().getParent() + "/shared_prefs/");
        String[] files = prefsDir.list();
        if(files != null)
            for (String f : files) {
                SharedPreferences prefs = getSharedPreferences(f.replace(".xml", ""), Context.MODE_PRIVATE);
                prefs.edit().clear().commit();
                File prefsFile = new File(prefsDir, f);
                prefsFile.delete();
            }

        // Reloads audio settings from the now empty preferences. restoreState with force true then
        // takes the restore path, because IsSaved defaults to true. The player activity is
        // restarted afterwards.
        loadPreferences();
        restoreState(true, true);
        launchPlayerActivity();
        Toast toast = Toast.makeText(this, R.string.preferences_reset, Toast.LENGTH_LONG);
        toast.show();
    }

    protected void launchPlayerActivity() {
        // Uses the ACTION_RESTART action and a new task, since it is started from a service rather
        // than an activity.
        Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
        intent.setAction("com.evvitro.loudplayer.music.ACTION_RESTART");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void restoreLastPlaylist() {
        // Cleared first, so this restore starts playing, unlike the paused restore done at
        // startup.
        pendingRestore = false;

        SharedPreferences prefs = getSharedPreferences("PlayerServiceState", Context.MODE_PRIVATE);
        PlayerState item = new PlayerState();
        item.loadPreferences(prefs);
        restorePlayback(item);
    }

    @Override
    public Bitmap getDefaultArt() {
        // Decodes a new bitmap on every call. getCoverBitmap relies on this when no other art is
        // found.
        return BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
    }

    public void deleteFiles(List<String> files) {
        // Copies the list before posting, so later changes to the caller's list cannot affect the
        // deletion.
        ArrayList<String> toDelete = files != null ? new ArrayList<>(files) : null;

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread because each outcome shows a toast. Nothing happens if
                // the player has already been released.
                if (toDelete == null || player == null)
                    return;

                StringVector deleted = new StringVector();
                ArrayList<String> removed = new ArrayList<>();

                for (String f : toDelete) {
                    // On Android 10 and later, a SecurityException for one file shows a toast and
                    // the loop moves on to the next file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            tryDelete(deleted, f);
                            removed.add(f);
                        }
                        catch (SecurityException e2) {
                            Toast toast = Toast.makeText(BasePlayerService.this, R.string.unknow_problem, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    else {
                        tryDelete(deleted, f);
                    }
                }

                // Only files whose deletion succeeded are removed from the player's queue.
                player.removeFiles(deleted);
            }

            private void tryDelete(StringVector deleted, String f) {
                // The file counts as deleted only when deleteByUri reports success. A failure
                // shows the generic problem toast and the file is left out of the removal list.
                if(mediaStore.deleteByUri(f) == false) {
                    Toast toast = Toast.makeText(BasePlayerService.this, R.string.unknow_problem, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                deleted.add(f);
                Toast toast = Toast.makeText(BasePlayerService.this, R.string.deleted_success, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void resetPlayCount() {
        // Zeroes the count in memory only. The next saveState writes the new value.
        playCount = 0;
    }

    @Override
    public void onLoadComplete(Loader loader, Object result) {
        // Loader callback for the query started in startPlaybackQueue. The result is a Cursor over
        // the library.
        collectSongIds(loader, (Cursor)result);
    }

    /**
     * Queues every song returned by the library query.
     *
     * @param query        the loader that produced the cursor.
     * @param cursor The query result cursor, may be null on failure.
     */
    public void collectSongIds(Loader query, Cursor cursor) {
        // A null cursor returns at once, leaving the listener registered.
        if (cursor == null)
            return;

        // Each row's _ID is turned into a library URI. An empty cursor yields an empty list, which
        // playSongList reports as CLOSED.
        int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        cursor.moveToFirst();
        List<String> songs = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(columnIndex);
            songs.add(mediaStore.getSongUriString(id));
            cursor.moveToNext();
        }
        // The listener is detached and the loader reset once its result is read, so a later query
        // registers again from a clean state.
        query.unregisterListener(this);
        query.reset();

        // Queuing moves to the service thread, as the other play paths do.
        runOnServiceThread(() -> playSongList(songs));
    }

    /**
     * Enters the foreground with a placeholder notification if not already running.
     */
    protected void startForegroundIfNeeded() {
        // Placeholder content is used because session metadata may not be ready yet. Called at the
        // start of onCreate and of every onStartCommand.
        if (!isForeground()) {
            NotificationCompat.Builder notif = createNotificationBuilder(true);
            startForegroundNotice(notif);
        }
    }

    /** Reacts to player status broadcasts. */
    protected void onPlayerStatus(Status status) {
        // Only STARTING enters the foreground. Other statuses just refresh the notification.
        boolean startForeground = false;
        // STOPPED: cancels the sleep timer, saves state without history, resets the crash counter
        // and schedules the idle exit from foreground.
        if(status.equals(Status.STOPPED)) {
            cancelSleepTimer();
            saveState(false);
            updateCrashCounter(false);
            idleTimer.schedule();
        }
        else if(status.equals(Status.STARTING)) {
            updateCrashCounter(true);
            idleTimer.cancelPending();
            startForeground = true;
        }
        // On OPENED or NEW_FILE the library record is refreshed. Cover path, title and artist
        // lookups depend on it. A file that is only opened, not started, also arms the idle timer.
        if(status.equals(Status.OPENED) || status.equals(Status.NEW_FILE)) {
            String path = player.getCurrentFilePath();
            currentSong = mediaStore.getSongFromUri(path);

            if(status.equals(Status.OPENED))
                idleTimer.schedule();
        }
        // Each PLAYING or NEW_FILE status counts one play and saves state, asking for a history
        // entry.
        if(status.equals(Status.PLAYING) || status.equals(Status.NEW_FILE)) {
            playCount++;
            saveState(true);
        }

        // An unreadable file shows a centred toast and leaves the foreground while keeping the
        // notification.
        if(status.equals(Status.OPEN_ERROR)) {
            final Toast toast = Toast.makeText(this, R.string.song_not_found, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            stopForeground(false);
        }
        else if(status.equals(Status.OPENED) && player.isSuppressAutoStart() && !loading) {
            player.startPreload();
            updateCrashCounter(true);
            player.setSuppressAutoStart(false);
        }

        // The session is updated before the notification is rebuilt, because showNotification
        // reads the session's metadata.
        mediaHelper.onStatusChanged(status);

        if(status.equals(Status.STOPPED) || status.equals(Status.STARTING) || status.equals(Status.OPENED)
                || status.equals(Status.NEW_FILE)
                || status.equals(Status.PLAYING))
        {
            showNotification(startForeground);
        }
    }

    @Override
    public long getPosition() {
        // Scales the player's time by 1000 and truncates: 12.3456 becomes 12345.
        return (long)(player.getCurrentTime() * 1000);
    }

    @Override
    public long getDuration() {
        // Scaled the same way as getPosition, from the length of the current file.
        return (long)(player.getCurrentFileLength() * 1000);
    }

    @Override
    public float getTimeStretch() {
        return (float) player.getTimeStretch();
    }

    @Override
    public AudioPlayer getPlayer() {
        return player;
    }

    /**
     * Order of sources: art embedded in the file, then the album art URI decoded at 512 by 512,
     * then the bundled default if requested. A decoding exception on the default returns null.
     */
    public Bitmap getCoverBitmap(boolean defaultIfNone) {
        // Try embedded artwork first
        byte[] art = player.getArt();
        if(art != null && art.length > 0) {
            Bitmap result = BitmapUtils.decodeThumbnail(art);
            if(result != null) return result;
        }

        String p = getCurrentCoverPath();
        if (p != null && !p.isEmpty()) {
            Bitmap result = mediaStore.loadThumbnail(p, 512, 512);
            if(result != null) return result;
        }

        if (defaultIfNone) {
            try
            {
                AppLog.log("Cover : returning default");
                return getDefaultArt();
            }
            catch (Exception e) {
                AppLog.log("Cover : getArtBitmap : exception in decode resource");
                return null;
            }
        }
        else {
            return null;
        }
    }

    /** Cover URI of the current song, cached or looked up from its album id. */
    private String getCurrentCoverPath() {
        // The album art URI is looked up once per song and cached on currentSong. A null lookup is
        // not cached, so it is retried on the next call.
        if (currentSong == null)
            return null;

        if (currentSong.getCoverUri() != null)
            return currentSong.getCoverUri();

        long albumId = currentSong.getAlbumId();
        String path = mediaStore.getAlbumArtUriString(albumId);
        currentSong.setCoverUri(path);
        return path;
    }

    @Override
    public String getTitle() {
        String title = getSongTitle();
        // Prefixes the track number only in sequential mode and only when it is positive. For
        // example, track 3 "Intro" becomes "3-Intro".
        if (!player.isRandomMode() && currentSong != null && currentSong.getTrackNumber() > 0)
            title = currentSong.getTrackNumber() + "-" + title;
        return title;
    }

    @Override
    public String getArtist() {
        // Fallback chain: library artist, then the player's tag, then the name of the folder two
        // levels above the file.
        String result = currentSong != null ? currentSong.getArtist() : null;
        if(result == null || result.isEmpty())
            result = player.getAuthor();
        if(result == null || result.isEmpty()) {
            final String path = player.getCurrentFilePath();
            result = PathUtils.grandparentFolderName(path);
        }
        return result;
    }

    @Override
    public String getAlbum() {
        // Fallback chain: library album, then the player's tag, then the name of the file's parent
        // folder.
        String result = currentSong != null ? currentSong.getAlbum() : null;
        if(result == null || result.isEmpty())
            result = player.getAlbum();
        if(result == null || result.isEmpty()) {
            final String path = player.getCurrentFilePath();
            result = PathUtils.parentFolderName(path);
        }
        return result;
    }

    public Drawable getCoverDrawable() {
        return createCoverDrawable(true);
    }

    /**
     * Wraps the bitmap in a RecyclingBitmapDrawable. Returns null only when no art was found and
     * defaultIfNone is false.
     */
    public Drawable createCoverDrawable(boolean defaultIfNone) {
        Bitmap bitmap = getCoverBitmap(defaultIfNone);
        if (bitmap != null)
            return new RecyclingBitmapDrawable(getResources(), bitmap);
        return null;
    }

    @Override
    public Bitmap getAlbumArt() {
        return getCoverBitmap(true);
    }

    protected void saveState(boolean recordHistory)
    {
        // Writes the snapshot, plus IsSaved and the play count, to the "PlayerServiceState" file
        // with apply, which does not wait for the disk write. restoreState and restoreLastPlaylist
        // read the same keys back.
        SharedPreferences prefs = getSharedPreferences("PlayerServiceState", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        PlayerState item = captureState();
        item.savePreferences(edit);
        edit.putBoolean("IsSaved", true);
        edit.putInt("CurrentCount", playCount);
        edit.apply();

        // isBuffering returns false in this class, so history rows are written only by a subclass
        // that overrides it.
        if(recordHistory && isBuffering())
            historyStore.setCurrent(item);
    }

    /** Build a history row from library filters and player position. */
    private PlayerState captureState() {
        // The player saves position and modes into the item. The library filters and current
        // playlist id are added, so restorePlayback can choose between album, artist, playlist,
        // song and query replay.
        PlayerState item = new PlayerState();
        player.saveState(item);
        item.setPlaylistId(currentPlaylistId);
        item.setAlbumId(mediaStore.getAlbumIdFilter());
        item.setArtistId(mediaStore.getArtistIdFilter());
        item.setSongId(mediaStore.getSongId());
        item.setCurrentSongId(getCurrentSongId());
        item.setQueryString(mediaStore.getTitleFilter());
        item.setSongName(getSongTitle());
        item.setAlbumName(getAlbum());
        item.setArtistName(getArtist());
        return item;
    }

    /**
     * Base answer used by saveState. Subclasses may override it.
     */
    public boolean isBuffering() {
        return false;
    }

    public void postOnUiThread(Runnable action) {
        // Throws if called before onCreate creates uiHandler.
        uiHandler.post(action);
    }

    /** Posts the action on the service thread, restarting the thread if needed. */
    @Override
    public void runOnServiceThread(Runnable action) {
        // Before onCreate sets serviceHandler, or after onDestroy clears it, the action is dropped
        // without running.
        if(serviceHandler != null) {
            if(!serviceThread.isAlive()) {
                AppLog.log("serviceHandlerPost : Restarting thread");
                serviceThread.start();
            }
            serviceHandler.post(action);
        }
    }

    public boolean isRestrictedMode() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }

    public static int getThemeResource(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no theme was chosen, and the subclass default from PlayerService is used. Any
        // other value is an index resolved through ThemeColors.
        int theme = prefs.getInt("Theme", -1);
        if(theme == -1)
            theme = PlayerService.getDefaultTheme();
        else
            theme = ThemeColors.forIndex(theme).getStyleRes();
        return theme;
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        int themeRes = getThemeResource(this);
        // Applies the style only when it differs from the last one applied. This matters because
        // readPreferences calls getTheme during migration.
        if (themeRes != -1 && themeRes != themeResId) {
            theme.applyStyle(themeRes, true);
            themeResId = themeRes;
        }
        return theme;
    }

    public double getBaseRate() {
        return 0;
    }

    public double getOffset() {
        return 0;
    }

    protected int getNextRepeatModeValue() {
        // Cycles through the three repeat modes by swig value. For example, 2 gives 0. The
        // notification's repeat action sends this value.
        return (player.getRepeatMode().swigValue() + 1) % 3;
    }

    private void cancelSleepTimer() {
        // A cancelled timer broadcasts 0, so listeners clear their countdown display.
        if(sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
            broadcastTimer(0);
        }
    }

    boolean isForeground() {
        // Reports what AppLog.isServiceRunning says for this service class. The placeholder
        // notification, stopForegroundIfRunning and LongToast all depend on it.
        return AppLog.isServiceRunning(this, getClass());
    }

    @Override
    public Context getContext() {
        return this;
    }

    public boolean isLaunchAtStartup() {
        // Autoplay from the headset or an autostart request also requires that the device is not
        // in car mode.
        return autoPlay && !ViewUtils.isCarMode(this);
    }

    private void readPreferences(SharedPreferences prefs) {
        AppLog.log("reading prefs");
        // A missing Version is read as 4, so only stored versions below 4 run the migration.
        int version = prefs.getInt("Version", 4);

        // Migration: grey_cover is seeded from the current theme's greyCoverDefault attribute. A
        // nonzero value means true.
        if(version < 4) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(R.attr.greyCoverDefault, typedValue, true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("grey_cover", typedValue.data != 0);
            editor.apply();
        }

        autoPlay = prefs.getBoolean("auto_play", true);
        greyCover = prefs.getBoolean("grey_cover", false);

        // Restarts the player only when loadAudioPrefs reports that an audio setting actually
        // changed. Re-reading unchanged preferences therefore does not interrupt playback.
        if (player != null) {
            boolean fxChanged = player.loadAudioPrefs(prefs);
            if (fxChanged)
                player.restartPlayer();
        }
    }

    /** Applies the audio settings from the default preferences. */
    private void loadPreferences() {
        // Used in onCreate and after a reset. Unlike readPreferences, it never restarts the
        // player.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player.loadAudioPrefs(prefs);
        player.loadSettingsFromPrefs();
    }

    void saveLoopButtons(boolean enabled) {
        // The write also reaches onSharedPreferenceChanged, because the service listens to the
        // default preferences.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("loop_buttons", enabled);
        editor.apply();
    }

    /**
     * Local broadcast; this service's headsetReceiver handles it as a scheduled player restart.
     */
    public static void sendRestart(Context context) {
        Intent intent = new Intent("com.evvitro.loudplayer.music.ACTION_RESTART");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shown by this service as a repeating snackbar, and only while an activity is resumed. Empty
     * or missing messages are ignored.
     */
    public static void sendLongToast(Context context, String message) {
        Intent intent = new Intent("com.evvitro.loudplayer.music.ACTION_DISPLAY_LONG_TOAST");
        intent.putExtra("Message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stops any repeating snackbar started by sendLongToast.
     */
    public static void sendStopLongToast(Context context) {
        Intent intent = new Intent("com.evvitro.loudplayer.music.ACTION_STOP_LONG_TOAST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void updateCrashCounter(boolean playing) {
        SharedPreferences prefs = getSharedPreferences("PlayerServiceState", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Starting raises the stored counter by one. Any other call resets it to 0. restoreState
        // checks it against 5.
        int cnt = playing ? prefs.getInt("PlayingCrash", 0) + 1 : 0;
        AppLog.log("PlayingCrashCounter = " + cnt);
        edit.putInt("PlayingCrash", cnt);
        edit.apply();
    }

    /**
     * Same-process binding. getService exposes this service object directly.
     */
    public class LocalBinder extends Binder {
        public BasePlayerService getService() {
            return BasePlayerService.this;
        }
    }

    /** Restores the saved state without forcing a reset. */
    protected void restoreOnStart(boolean autoplay) {
        // Passes force false, so first-run defaults are written when nothing was ever saved.
        restoreState(autoplay, false);
    }

    private void startForegroundNotice(final NotificationCompat.Builder notificationBuilder) {
        Notification notification = notificationBuilder.build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Notification id 10 is shared with updateNotification, so later updates replace
                // this foreground notification. From Android 10 the media-playback foreground type
                // is declared.
                startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(10, notification);
            }
            AppLog.log("Foreground");
        }
        catch(Exception e) {
            // From Android 12 the system may refuse to start the foreground service while the app
            // is in the background. That exception is logged and ignored; others are printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               if(e instanceof ForegroundServiceStartNotAllowedException) {
                   AppLog.log("Shitty ForegroundServiceStartNotAllowedException");
                   return;
               }
            }
            e.printStackTrace();
        }
    }

    /** Restores playback from a saved state item, retrying while the media provider is not ready. */
    private void restorePlayback(final PlayerState item) {
        // Stops current playback first. A missing or empty snapshot falls back to shuffling the
        // whole library.
        player.stopPlaybackIfActive();
        if (item == null || item.isEmpty()) {
            playSearch(null, ShuffleMode.SHUFFLE_TRACKS);
            return;
        }
        updateHistory(item);

        // A library song id gives the start URI. Otherwise the saved file path is used as it
        // stands.
        if (item.getCurrentSongId() >= 0) {
            currentUri = mediaStore.getSongUriString(item.getCurrentSongId());
        }
        else {
            currentUri = item.getSongPath();
        }

        // The player restores its own position and modes. Whether pitch or tempo was saved decides
        // the loop_buttons preference.
        boolean hasPitch = player.restoreState(item);
        saveLoopButtons(hasPitch);

        currentPlaylistId = item.getPlaylistId();

        // A NullPointerException is treated as the media provider not being ready. Each retry
        // sleeps 2 seconds on the calling thread. The 20th pass gives up, so at most 19 attempts
        // are made, roughly 38 seconds of waiting.
        int counter = 0;
        boolean success = false;
        while (!success) {
            counter++;
            if (counter != 20) {
                try {
                    if (item.getCurrentSongId() >= 0) {
                        // Replay order: album filter, then artist filter, then a stored playlist
                        // (index -1, so currentUri picks the start song), then a single song, then
                        // the saved query. A snapshot without a library song id is opened as a
                        // local file.
                        if(item.getAlbumId() != -1) {
                            playAlbum(item.getAlbumId(), item.getCurrentSongId(), item.getRandomMode().equals(ShuffleMode.SHUFFLE_TRACKS));
                        }
                        else if(item.getArtistId() != -1) {
                            playArtist(item.getArtistId(), item.getCurrentSongId(), item.getRandomMode());
                        }
                        else {
                            if (currentPlaylistId > 0)
                                playPlaylist(currentPlaylistId, -1, item.getRandomMode(), true);
                            else if(item.getSongId() >= 0)
                                playSong(item.getSongId());
                            else
                                playQuery(item.getQueryString(), item.getCurrentSongId(), item.getRandomMode(), -1);
                        }
                    }
                    else {
                        // local file
                        Uri uri = Uri.parse(currentUri);
                        openUri(uri);
                    }
                    success = true;
                } catch (NullPointerException e) {
                    Log.e("loudplayer ", "Provider not ready " + counter);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                success = true;
                Log.e("loudplayer ", "Provider not ready, giving up.");
            }
        }
    }

    private void updateHistory(PlayerState item) {
        // A saved path under "/storage" is matched to a library id. When one is found, the entry
        // is rewritten with the id and its library URI. A row id of 0 is replaced with -1, and the
        // entry is saved to history.
        if(item != null && item.getCurrentSongId() == -1 && item.getSongPath() != null && item.getSongPath().startsWith("/storage")) { //Check if path corresponds to a track of the music library
            long songId = mediaStore.parseIdFromUri(Uri.parse(item.getSongPath()));
            if (songId >= 0) {
                item.setCurrentSongId(songId);
                item.setSongPath(mediaStore.getSongUriString(songId));
                if (item.getRowId() == 0)
                    item.setRowId(-1);
                historyStore.save(item);
                AppLog.log("History updated, id=" + item.getRowId());
            }
        }
    }

    protected boolean handleIntent(Intent intent)
    {
        // Returns true when the action was handled, and false for a null intent, a null action or
        // an action not listed.
        if (intent == null || intent.getAction() == null)
            return false;

        AppLog.log("onHandleIntent : " + intent.getAction());
        switch(intent.getAction()) {
            case "com.evvitro.loudplayer.music.STOP_MUSIC":
                player.stopPlaybackIfActive();
                break;
            case "com.evvitro.loudplayer.music.NEXT_MUSIC":
                player.nextTrack();
                break;
            case "android.intent.action.HEADSET_PLUG":  { //Handle headset plug signal
                if(!headsetReady)
                    headsetReady = true;
                else {
                    // state 1 is plug-in and 0 is unplug. Only a change from the last seen state
                    // acts: plug-in starts playback only when autostart is allowed, and unplug
                    // always stops.
                    int state = intent.getIntExtra("state", -1);

                    if (!headsetPlugged && state == 1) {
                        headsetPlugged = true;
                        if(isLaunchAtStartup())
                            player.startPlayer();
                    } else if (headsetPlugged && state == 0) {
                        headsetPlugged = false;
                        player.stopPlaybackIfActive();
                    }
                }
                break;
            }
            case Intent.ACTION_VIEW: {
                // Marks autostart as suppressed before opening. onPlayerStatus then starts the
                // preload on the next OPENED status, once loading has ended.
                player.setSuppressAutoStart(true);
                final Uri uri = intent.getData();
                openUri(uri);
                break;
            }
            case "com.evvitro.loudplayer.music.PREV_MUSIC": {
                // DEFFERED_DELAY defaults to 2000 when absent, and is passed to the player with
                // the previous-track request.
                long time = intent.getLongExtra("DEFFERED_DELAY", 2000);
                player.prevTrackDelayed(true, time);
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_SET_RANDOM": {
                boolean value = intent.getBooleanExtra("com.evvitro.loudplayer.music.MUSIC_RANDOM", false);
                player.setRandomModeDeferred(value);
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_SET_REPEAT": {
                RepeatMode repeat = RepeatMode.swigToEnum(intent.getIntExtra("com.evvitro.loudplayer.music.MUSIC_REPEAT", 0));
                player.setRepeatModeDeferred(repeat);
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_PLAY_HISTORY":
                long itemId = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", -1);
                playHistoryItem(itemId);
                break;
            case "com.evvitro.loudplayer.music.ACTION_DISPLAY_LONG_TOAST": {
                // Shown only while an activity is resumed. Any running long toast is stopped
                // first, so only one loop runs at a time.
                if(ThemedDrawerActivity.hasResumedActivity()) {
                    final String text = intent.getStringExtra("Message");
                    if(text != null && !text.isEmpty()) {
                        hideLongToast();
                        longToast = new LongToast(text);
                        longToast.start();
                    }
                }
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_STOP_LONG_TOAST": {
                hideLongToast();
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_SET_TIME": {
                double time = intent.getDoubleExtra("com.evvitro.loudplayer.music.MUSIC_TIME", -1);
                // A seek is accepted only within [0, length of the current file). The -1 default
                // and out-of-range values are ignored.
                if(time >= 0 && time < player.getCurrentFileLength())
                    player.setTimeOffset(time);
                break;
            }
            case "com.evvitro.loudplayer.music.CAN_AUTOSTART":
                // Autostart needs permission from isLaunchAtStartup, an idle player and no
                // suppression. If a queue is loading, or a restored queue is pending with a
                // stopped player, it is deferred by setting the suppress flag. A paused queue
                // resumes. A stopped player with nothing loaded shuffles the library once.
                if(isLaunchAtStartup() && !player.isActive() && !player.isSuppressAutoStart()) {
                    if(!loading && !(pendingRestore && player.isStopped())) {
                        if(!player.isStopped())
                            player.startPlayer();
                        else if(!autostartQueried) {
                            AppLog.log("Autostarting query");
                            autostartQueried = true;
                            playSearch(null, ShuffleMode.SHUFFLE_TRACKS);
                        }
                    }
                    else {
                        player.setSuppressAutoStart(true);
                        autostartQueried = true;
                        AppLog.log("Autostart pending (loading)");
                    }
                }
                else {
                    AppLog.log("No autostart : launchAtStartup=" + isLaunchAtStartup() + " isPlayingOrLoading=" + player.isActive() + " canAutostart=" + player.isSuppressAutoStart());
                }
                break;
            case "android.media.action.MEDIA_PLAY_FROM_SEARCH": {
                //Intent called from voice search.
                final String query = intent.getStringExtra(SearchManager.QUERY);
                // Voice search queries are forwarded, with all extras, to the session's command
                // handling.
                mediaHelper.sendCommand(query, intent.getExtras());
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_RESTART": {
                player.scheduleRestart();
                break;
            }
            case "com.evvitro.loudplayer.music.PLAY_MUSIC":
                    int musicType = intent.getIntExtra("com.evvitro.loudplayer.music.MUSIC_TYPE", -1);
                    int musicSubtype = intent.getIntExtra("com.evvitro.loudplayer.music.MUSIC_SUBTYPE", -1);
                    long musicItemId = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_ITEM_ID", -1);
                    long songId = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_SONG_ID", -1);
                    String searchString = intent.getStringExtra("com.evvitro.loudplayer.music.MUSIC_SEARCH_STRING");
                    // A MUSIC_TIMER of -1 (absent) means this is a play request. A value of 0 or
                    // more is a timer-only request.
                    long timerSeconds = intent.getLongExtra("com.evvitro.loudplayer.music.MUSIC_TIMER", -1);

                    ShuffleMode shuffleMode = (ShuffleMode)intent.getSerializableExtra("com.evvitro.loudplayer.music.MUSIC_RANDOM");
                    if(shuffleMode == null)
                        shuffleMode = ShuffleMode.OFF;

                    // Timer-only request: 0 just cancels the running timer. A positive value
                    // counts down in 1-second ticks, for example 600 gives 600000 ms, and stops
                    // playback when it ends. The player is started if idle. No queue is changed.
                    if(timerSeconds >= 0) {
                        cancelSleepTimer();
                        if(timerSeconds > 0) {
                            sleepTimer = new CountDownTimer(timerSeconds * 1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    broadcastTimer(millisUntilFinished);
                                }

                                public void onFinish() {
                                    player.stopPlaybackIfActive();
                                }

                            }.start();

                            if(!player.isActive())
                                player.startPlayer();
                        }
                        return true;
                    }

                    // The effective random flag starts as the player's own. SHUFFLE_TRACKS forces
                    // it on, OFF and SHUFFLE_ALBUMS force it off, and KEEP leaves it alone.
                    boolean random = player.isRandomMode();

                    if(shuffleMode.equals(ShuffleMode.SHUFFLE_TRACKS))
                        random = true;
                    else if(shuffleMode.equals(ShuffleMode.OFF) || shuffleMode.equals(ShuffleMode.SHUFFLE_ALBUMS))
                        random = false;

                    // A shuffled request for a whole album, artist, playlist or query, with no
                    // start song and no search text, also turns on repeat-all.
                    if(musicType != 2 && musicType != -1 && songId == -1 &&
                            (searchString == null || searchString.isEmpty()) && random)
                        player.setRepeatModeDeferred(RepeatMode.REPEAT_ALL);

                    // Dispatch on musicType: 2 plays a song, or all tracks for item -2. 1 plays an
                    // album, or an album query for -2. 0 plays an artist, or a track query for -2.
                    // 4 plays a playlist with songId as its start index. 5 runs a query chosen by
                    // musicSubtype. Any other type simply starts the player.
                    if(musicType == 2) {
                        if(musicItemId == -2)
                            playAllTracks(shuffleMode);
                        else
                            playSong(musicItemId);
                    }
                    else if(musicType == 1) {
                        if(musicItemId == -2)
                            playAlbumQuery(-2, -1, searchString, shuffleMode);
                        else
                            playAlbum(musicItemId, songId, random);
                    }
                    else if(musicType == 0) {
                        if(musicItemId == -2)
                            playTrackQuery(null, shuffleMode, true);
                        else
                            playArtist(musicItemId, songId, shuffleMode);
                    }
                    else if(musicType == 4)
                        playPlaylist(musicItemId, songId, shuffleMode, true);
                    else if(musicType == 5) {
                        if(musicSubtype == 1)
                            playAlbumQuery(-1, musicItemId, searchString, shuffleMode);
                        else if(musicSubtype == 0)
                            playTrackQuery(searchString, shuffleMode, false);
                        else
                            playQuery(searchString, songId, shuffleMode, musicItemId);
                    }
                    else
                        player.startPlayer();

                    break;
            case "com.evvitro.loudplayer.music.ACTION_RESET_PREFS": {
                resetPreferences();
                break;
            }
            case "com.evvitro.loudplayer.music.ACTION_TERMINATE":
                terminateService();
                break;
            case "com.evvitro.loudplayer.music.ACTION_HISTORY_CLEAR":
                clearHistory();
                break;
            case "com.evvitro.loudplayer.music.TOGGLE_PLAY_MUSIC":
                // While a queue is loading, play is remembered by setting the suppress flag
                // instead of starting an empty player.
                if(player.isPlaying())
                    player.stopPlaybackIfActive();
                else if(!loading)
                    player.startPlayer();
                else
                    player.setSuppressAutoStart(true);
                break;
            case "com.evvitro.loudplayer.music.ACTION_DELETE_FILES": {
                // The URI_LIST extra is copied and deleted on the main thread by deleteFiles. A
                // missing list does nothing.
                final ArrayList<String> uris = intent.getStringArrayListExtra("URI_LIST");
                deleteFiles(uris);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private void hideLongToast() {
        // Stopping the loop also dismisses its snackbar on the main thread. The field is cleared
        // so a new message can start its own loop.
        if(longToast != null) {
            longToast.stop();
            longToast = null;
        }
    }

    void refreshPlayer() {
        player.saveSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground before any other setup, with placeholder content.
        startForegroundIfNeeded();
        AppLog.log("Creating service");
        defaultCover = getDefaultArt();

        // The player and session must exist before the receivers below are registered, since every
        // handled action uses them.
        sPlayer = player = new AudioPlayer(this);

        //Register the service to be managed by the media controller
        mediaHelper = new SessionController(this);
        setSessionToken(mediaHelper.getSessionToken());

        // The service thread is started before its Handler is made, because the Handler needs the
        // thread's looper.
        serviceThread = new HandlerThread("Service Thread");
        serviceThread.start();
        serviceHandler = new Handler(serviceThread.getLooper());

        toastThread = new HandlerThread("Toast Thread");
        toastThread.start();
        toastHandler = new Handler(toastThread.getLooper());

        uiHandler = new Handler(Looper.getMainLooper());

        mediaStore = new MusicQuery(this);
        playlistDao = new PlaylistDao(this, mediaStore);
        historyStore = new StateHistoryStore(this);

        // Browser tree queries run on the service thread through serviceHandler, and read the same
        // library, playlist and history stores.
        browserHelper = new BrowserTree(serviceHandler, mediaStore, playlistDao, historyStore);

        // Without read permission the service shows an error, stops itself and returns before
        // registering any receiver or restoring state.
        if(ContextCompat.checkSelfPermission(this, CoverActivityBase.getAudioPermission()) != PackageManager.PERMISSION_GRANTED) {
            Toast toast = Toast.makeText(this, R.string.error_read_permission, Toast.LENGTH_LONG);
            toast.show();
            Logger.getAnonymousLogger().log(Level.SEVERE, "Permission to read media files required.");
            stopSelf();
            return;
        }

        loadPreferences();
        // Amplifier use is requested through the player's deferred setter, after the audio
        // preferences are loaded.
        player.setAmplifierDeferred(true);

        // System registration for HEADSET_PLUG. The local registration below covers the app's own
        // control actions.
        registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));

        LocalBroadcastManager registry = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.evvitro.loudplayer.music.STOP_MUSIC");
        filter.addAction("com.evvitro.loudplayer.music.NEXT_MUSIC");
        filter.addAction("com.evvitro.loudplayer.music.PLAY_MUSIC");
        filter.addAction("com.evvitro.loudplayer.music.PREV_MUSIC");
        filter.addAction("com.evvitro.loudplayer.music.TOGGLE_PLAY_MUSIC");
        filter.addAction("com.evvitro.loudplayer.music.ADD_SONGS");
        filter.addAction("com.evvitro.loudplayer.music.ADD_ARTISTS");
        filter.addAction("com.evvitro.loudplayer.music.ADD_ALBUMS");
        filter.addAction("com.evvitro.loudplayer.music.ADD_PLAYLISR_CONTENTS");
        filter.addAction("com.evvitro.loudplayer.music.REMOVE_SONGS");
        filter.addAction("com.evvitro.loudplayer.music.REMOVE_ARTISTS");
        filter.addAction("com.evvitro.loudplayer.music.REMOVE_ALBUMS");
        filter.addAction("com.evvitro.loudplayer.music.RELOAD_PLAYLIST");
        filter.addAction("com.evvitro.loudplayer.music.REMOVE_PLAYLIST");
        filter.addAction("com.evvitro.loudplayer.music.ACTION_ADD_SONGS_TO_CUR_PLAYLIST");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("com.evvitro.loudplayer.music.ACTION_STOP_LONG_TOAST");
        filter.addAction("com.evvitro.loudplayer.music.ACTION_RESTART");
        filter.addAction("com.evvitro.loudplayer.music.ACTION_DISPLAY_LONG_TOAST");
        filter.addAction("com.evvitro.loudplayer.music.ACTION_SET_RANDOM");
        registry.registerReceiver(headsetReceiver, filter);

        filter = new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED");
        registry.registerReceiver(statusReceiver, filter);
        filter = new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.CONTROLS_CHANGED");
        registry.registerReceiver(controlsReceiver, filter);

        // Loads preferences without playing. The first onStartCommand then decides whether to
        // restore with autoplay.
        restoreOnStart(false);
        showNotification(false);
    }

    public boolean hasLoadedSong() {
        // True only while the player is not stopped and the current file is known to the library.
        return !player.isStopped() && currentSong != null;
    }

    @Override
    public void onDestroy() {
        // State is saved only when stopPlaybackIfActive reports it stopped something.
        if(player != null && player.stopPlaybackIfActive())
            saveState(false);

        LocalBroadcastManager registry = LocalBroadcastManager.getInstance(this);
        // Both registrations of headsetReceiver are undone in one try, so a failure is logged and
        // the rest of teardown still runs.
        try {
            registry.unregisterReceiver(headsetReceiver);
            unregisterReceiver(headsetReceiver);
        } catch(Exception e) {
            AppLog.log(e.getLocalizedMessage());
        }
        registry.unregisterReceiver(statusReceiver);
        registry.unregisterReceiver(controlsReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        hideLongToast();
        // quitSafely lets messages already due finish. The handlers are then nulled, so
        // runOnServiceThread drops later work.
        serviceThread.quitSafely();
        serviceThread = null;
        serviceHandler = null;
        toastThread.quitSafely();
        toastThread = null;
        toastHandler = null;

        mediaHelper.release();
        mediaHelper = null;

        // The static reference is cleared before the player is released.
        sPlayer = null;
        player.release();
        player = null;

        stopForegroundIfRunning();

        AppLog.log("Service destroyed");
        super.onDestroy();
    }

    public String getSongTitle() {
        // Library title first, then the player's tag. It may return null when neither has one.
        String title = currentSong != null ? currentSong.getTitle() : null;
        if(title == null || title.isEmpty())
            title = player.getTitle();
        return title;
    }

    @Override
    public String dislike() {
        // Removes the current song's SONG entry from the default playlist and returns that
        // playlist's name for display.
        Playlist playlist = playlistDao.getDefaultPlaylist();
        PlaylistItem song = playlist.findSong(currentSong.getId(), PlaylistItem.ItemType.SONG);
        playlistDao.removeContent(playlist, song);
        return playlist.getName();
    }

    @Override
    public String like() {
        // Adds the current song to the default playlist and returns the playlist's name.
        Playlist playlist = playlistDao.getDefaultPlaylist();
        playlistDao.addSong(playlist, currentSong);
        return playlist.getName();
    }

    public long getCurrentSongId()
    {
        // -1 when no library record is loaded. captureState stores this value as the current song
        // id.
        return currentSong == null ? -1 : currentSong.getId();
    }

    private void broadcastTimer(long time) {
        LocalBroadcastManager registry = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent("TIMER_COUNTDOWN");
        // The countdown is broadcast in whole seconds, truncated. For example, 59999 ms is sent as
        // 59.
        i.putExtra("com.evvitro.loudplayer.music.MUSIC_TIMER", time / 1000);
        registry.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start command first ensures the foreground. The notification is refreshed only
        // after the first start has restored state.
        startForegroundIfNeeded();
        if(started)
            showNotification(false);

        if(player == null) {
            AppLog.log("WARNING : onStartCommand before onCreate !");
            return super.onStartCommand(intent, flags, startId);
        }

        mediaHelper.handleMediaButton(intent);

        // Only the first start restores the session. It autoplays when there is no intent or
        // action, for MAIN, CAN_AUTOSTART and the listed transport controls. Other actions, such
        // as PLAY_MUSIC or VIEW, restore paused because they bring their own queue.
        if (!started) {
            boolean autoplay = intent == null || intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN) || intent.getAction().equals("com.evvitro.loudplayer.music.CAN_AUTOSTART") ||
                    intent.getAction().equals("com.evvitro.loudplayer.music.ACTION_SET_RANDOM") ||
                    intent.getAction().equals("com.evvitro.loudplayer.music.ACTION_SET_REPEAT") ||
                    intent.getAction().equals("com.evvitro.loudplayer.music.NEXT_MUSIC") ||
                    intent.getAction().equals("com.evvitro.loudplayer.music.PREV_MUSIC") ||
                    intent.getAction().equals("com.evvitro.loudplayer.music.TOGGLE_PLAY_MUSIC");
            AppLog.log("onStartCommand : load state play = " + autoplay + " intent =" + intent);
            restoreOnStart(autoplay);
            started = true;
        }
        handleIntent(intent);

        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance then gets a null intent, which counts as autoplay above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser clients get the browser binder from the superclass. Any other bind first
        // runs its action through handleIntent, then receives the local binder.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        handleIntent(intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String keyChanged)
    {
        // Every change re-reads all preferences. Turning loop buttons off also resets repeat,
        // informs the subclass, and clears pitch and tempo, restarting the player if either was
        // set.
        readPreferences(sharedPreferences);

        if(AppLog.areEqual(keyChanged, "loop_buttons")) {
            boolean loopButtons = sharedPreferences.getBoolean("loop_buttons", false);
            if(!loopButtons)
            {
                onRepeatChanged(false);
                onLoopButtonsChanged(false);

                if(player != null && (player.getPitchChange() != 0 || player.getTimeStretch() != 0)) {
                    player.resetPitch();
                    player.restartPlayer();
                }
            }
        }
    }

    /** Hook for subclasses, called when the loop buttons are disabled. */
    public void onLoopButtonsChanged(boolean loopButtons) {

    }

    /** Hook for subclasses, called when the loop buttons are disabled. */
    public void onRepeatChanged(boolean enabled) {

    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root from the browser tree, whatever its package or hints.
        return browserHelper.getRootNode();
    }

    void stopForegroundIfRunning() {
        if (isForeground()) {
            // true removes the notification as well, unlike the idle exit in leaveForeground.
            stopForeground(true);
            AppLog.log("Foreground stopped (destroyed/terminated)");
        }
    }

    public void terminateService() {
        // Saves here only when stopPlaybackIfActive reports nothing was stopped. Then the service
        // leaves the foreground, stops itself and asks the player to exit.
        if (!player.stopPlaybackIfActive())
            saveState(false);
        stopForegroundIfRunning();
        AppLog.log("Service terminated");
        stopSelf();
        player.exitApp();
    }

    @Override
    public void onLoadChildren(String parentId, Result result) {
        // Children are loaded by the browser tree, which works through the service thread handler.
        browserHelper.loadChildren(parentId, result);
    }

    /**
     * Called when the player broadcasts a controls change, before the notification is redrawn.
     */
    protected abstract void onControlsChanged();

    /** Builds the media notification; enters the foreground when firstTime is set. */
    protected void showNotification(boolean firstTime)
    {
        // 1 when the player is active, 0 otherwise, including when it is null. This chooses the
        // pause or play action and the small icon.
        int playstatus = player != null && player.isActive() ? 1 : 0;

        MediaControllerCompat controller = mediaHelper.getController();
        MediaDescriptionCompat description = controller.getMetadata().getDescription();

        NotificationCompat.Builder builder = createNotificationBuilder(false);
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Compact view shows actions 1 to 3, namely previous, play/pause and next, because shuffle
        // is added at index 0 and repeat at index 4.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaHelper.getSessionToken())
                .setShowActionsInCompactView(1, 2, 3)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));

        builder.setStyle(mediaStyle);

        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        int flags = 0;
        // From Android 6 the pending intents are immutable. FLAG_UPDATE_CURRENT refreshes their
        // extras on every rebuild.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, flags );

        // Replaces the session activity set above, so tapping the notification opens
        // PlayerActivity.
        builder.setContentIntent(pendingIntent);

        int repeatIcon = 0;

        ComponentName serviceComponent = new ComponentName(this, PlayerService.class);

        int shuffleIcon = player.isRandomMode() ? R.drawable.ic_shuffle_active_48dp : R.drawable.ic_shuffle_disabled_48dp;
        if(player.getRepeatMode() == RepeatMode.REPEAT_NONE)
            repeatIcon = R.drawable.ic_repeat_disabled_48dp;
        else if(player.getRepeatMode() == RepeatMode.REPEAT_ONE)
            repeatIcon = R.drawable.ic_repeat_one_48dp;
        else if(player.getRepeatMode() == RepeatMode.REPEAT_ALL)
            repeatIcon = R.drawable.ic_repeat_active_48dp;

        Intent random = new Intent("com.evvitro.loudplayer.music.ACTION_SET_RANDOM");
        random.setComponent(serviceComponent);
        // The shuffle action sends the opposite of the current random mode, so each tap toggles
        // it. Its request code (0) differs from the repeat action's (4), so the two pending
        // intents do not overwrite each other.
        random.putExtra("com.evvitro.loudplayer.music.MUSIC_RANDOM", !player.isRandomMode());
        pendingIntent = PendingIntent.getService(this, 0, random, flags);
        builder.addAction(shuffleIcon, getString(R.string.shuffle), pendingIntent);
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, getString(R.string.previous), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        builder.addAction(new NotificationCompat.Action(playstatus != 0 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                getString(playstatus != 0 ? R.string.pause : R.string.play), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, getString(R.string.next), MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));

        Intent repeat = new Intent("com.evvitro.loudplayer.music.ACTION_SET_REPEAT");
        repeat.setComponent(serviceComponent);
        repeat.putExtra("com.evvitro.loudplayer.music.MUSIC_REPEAT", getNextRepeatModeValue());
        pendingIntent = PendingIntent.getService(this, 4, repeat, flags);

        builder.addAction(repeatIcon, getString(R.string.repeat), pendingIntent);
        // Timer icon while a sleep timer runs, otherwise the play icon when active and the pause
        // glyph when idle.
        int smallIcon = sleepTimer != null ? R.drawable.ic_stat_notify_timer :
            playstatus != 0 ? R.drawable.ic_stat_notify_play : android.R.drawable.ic_media_pause;

        builder.setSmallIcon(smallIcon);
        // Only the STARTING path goes through startForeground. Other calls post under the same id
        // 10.
        if(firstTime)
            startForegroundNotice(builder);
        else
            updateNotification(builder);
    }

    /** Creates a notification builder on the default channel, with placeholder content if asked. */
    private NotificationCompat.Builder createNotificationBuilder(boolean firstTime) {
        NotificationCompat.Builder builder;
        // From Android 8 a notification needs a channel. The low-importance channel is created on
        // every call before the builder uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("defaut",
                    "LoudPlayer Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            builder = new NotificationCompat.Builder(this, "defaut");
        }
        else
            builder = new NotificationCompat.Builder(this);
        // Placeholder text, shown until session metadata is available for the real notification.
        if(firstTime) {
            builder.setSmallIcon(android.R.drawable.ic_media_pause)
                    .setContentTitle("---")
                    .setContentText("---")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setTicker("---");
        }
        return builder;
    }

    private void updateNotification(final NotificationCompat.Builder builder) {
        Notification notification = builder.build();
        NotificationManagerCompat n = NotificationManagerCompat.from(BasePlayerService.this);
        // Same id as the foreground notification, so this replaces it in place.
        n.notify(10, notification);
        AppLog.log("Update notif");
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * Keeps a message on screen as a repeated snackbar. Its loop runs on toastThread and posts to
     * the main thread. The methods are synchronized because the stop flag and snackbar are touched
     * from both threads.
     */
    private class LongToast {
        private Snackbar snackbar;
        private final String message;
        private boolean stopped = false;

        public LongToast(String message) {
            this.message = message;
        }

        private void runLoop() {
            try {
                AppLog.log("LongToast : Sleep 1000 '" + message + "'");
                Thread.sleep(1000);
                // Waits 1 second, then reshows the snackbar once a second for up to 15 rounds,
                // about 16 seconds in all. It stops early once stopped or when the service is no
                // longer foreground.
                for (int i = 0; i < 15; i++) {
                    AppLog.log("LongToast : In show loop '" + message + "'");
                    if (isStopped() || !isForeground()) {
                        AppLog.log("LongToast : Stopping '" + message + "' foreground=" + isForeground());
                        stop();
                        break;
                    }
                    postOnUiThread(this::showSnackbar);
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread through stop. It dismisses the snackbar and drops it, so
         * showSnackbar would create a new one.
         */
        public synchronized void hideSnackbar() {
            if (snackbar != null) {
                AppLog.log("LongToast : hidden '" + message + "'");
                snackbar.dismiss();
                snackbar = null;
            }
        }

        public synchronized boolean isStopped() {
            return stopped;
        }

        void start() {
            // The loop sleeps, so it is posted to the toast thread rather than the main one.
            toastHandler.post(() -> runLoop());
        }

        public synchronized void showSnackbar() {
            // Refuses after stop or outside the foreground. With no content view from
            // ServiceBoundActivity, nothing is shown.
            if(stopped || !isForeground()) {
                AppLog.log("LongToast : Cannot show '" + message + "'");
                return;
            }

            final View view = ServiceBoundActivity.getContentView();
            if(view != null) {
                AppLog.log("LongToast : Showing '" + message + "'");
                if (snackbar == null) {
                    snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                }
                snackbar.show();
            }
        }

        public synchronized void stop() {
            // Sets the flag first so the loop and later showSnackbar calls stop, then dismisses
            // the snackbar on the main thread.
            stopped = true;
            postOnUiThread(this::hideSnackbar);
        }
    }
}
