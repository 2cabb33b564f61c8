/*
 * Bridges the player and Android's media session. A MediaSessionCompat callback turns commands
 * from buttons, cars and other controllers into calls on the host's AudioPlayer, or into intents
 * started on PlayerService; these cover transport, search, queue and custom actions. In the other
 * direction, onStatusChanged pushes player status out as playback state, metadata and queue. Every
 * playback state is built by buildStateBuilder, which reads the player's repeat, shuffle and
 * amplifier settings to draw three custom actions. A partial wake lock and the session's active
 * flag are taken together when playback starts and dropped together a minute after it stops or
 * closes. Transport commands also queue a short beep whose count marks the command, and artwork
 * passed to the session sits in a small cache that recycles older bitmaps.
 */
package app.playback.session;

import app.artwork.DeferredTask;
import app.artwork.ViewUtils;
import app.artwork.AppLog;
import app.music.MediaId;
import app.music.MusicQuery;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.acsp.OptiPlayer.Status;
import com.evvitro.acsp.StringVector;
import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.PlayerService;
import com.evvitro.loudplayer.playlist.PlaylistDao;

import java.util.Arrays;
import java.util.LinkedList;

// Controlleur de session média : traduit les commandes de la voiture/des boutons en appels lecteur
public class SessionController
{
  /**
   * Custom action names, matched again in onCustomAction; the extras bundle each action carries
   * holds the value to apply next.
   */
  private static final String ACTION_CYCLE_REPEAT = "com.evvitro.loudplayer.music.ACTION_SET_REPEAT"; // cycle le mode de répétition
  private static final String ACTION_TOGGLE_RANDOM = "com.evvitro.loudplayer.music.ACTION_SET_RANDOM"; // bascule le mode aléatoire
  private static final String ACTION_TOGGLE_AMPLIFIER = "com.evvitro.loudplayer.music.ACTION_SET_AMPLI"; // bascule l'amplificateur

  /**
   * Intent actions and extra keys read by PlayerService. MUSIC_TYPE is 0 for an artist, 1 for an
   * album, 2 for a song and 4 for a playlist. It is 5 for radio, genre and free-text search, as
   * chosen in the callbacks below.
   */
  private static final String ACTION_PLAY_MUSIC = "com.evvitro.loudplayer.music.PLAY_MUSIC";
  private static final String ACTION_PLAY_HISTORY = "com.evvitro.loudplayer.music.ACTION_PLAY_HISTORY";
  private static final String TOGGLE_PLAY_MUSIC = "com.evvitro.loudplayer.music.TOGGLE_PLAY_MUSIC";
  private static final String MUSIC_ITEM_ID = "com.evvitro.loudplayer.music.MUSIC_ITEM_ID";
  private static final String MUSIC_SONG_ID = "com.evvitro.loudplayer.music.MUSIC_SONG_ID";
  private static final String MUSIC_TYPE = "com.evvitro.loudplayer.music.MUSIC_TYPE";
  private static final String MUSIC_RANDOM = "com.evvitro.loudplayer.music.MUSIC_RANDOM";
  private static final String MUSIC_AMPLI = "com.evvitro.loudplayer.music.MUSIC_AMPLI";
  private static final String MUSIC_REPEAT = "com.evvitro.loudplayer.music.MUSIC_REPEAT";
  private static final String MUSIC_SEARCH_STRING = "com.evvitro.loudplayer.music.MUSIC_SEARCH_STRING";
  /**
   * Local broadcast actions: CONTROLS_CHANGED resyncs repeat and shuffle, and IN_PROGRESS
   * refreshes the position while playing.
   */
  private static final String CONTROLS_CHANGED = "com.evvitro.LoudPlayer.AudioPlayer.CONTROLS_CHANGED";
  private static final String IN_PROGRESS = "com.evvitro.LoudPlayer.AudioPlayer.IN_PROGRESS";

  /**
   * Delay passed to scheduleAfter each time scheduleBeep accepts a stronger beep.
   */
  private static final int BEEP_QUEUE_DELAY_MS = 100;
  /**
   * Delay handed to the beep scheduler's constructor.
   */
  private static final int BEEP_DEBOUNCE_MS = 500;

  private static final String WAKELOCK_TAG = "LoudPlayer:PlayerService"; //$NON-NLS-1$
  /**
   * Bit mask of PlaybackStateCompat action flags, advertised with every state built by
   * buildStateBuilder.
   */
  private static final long SUPPORTED_ACTIONS = 2375679L;
  /**
   * Position reported with STATE_STOPPED, when there is no track position to give.
   */
  private static final long NO_POSITION = -1L;

  /**
   * One minute of idle time after a stop or close before the wake lock is released and the session
   * deactivated.
   */
  private static final long RELEASE_DELAY_MS = 60_000;

  /**
   * Services the controller needs from its owner: track details for metadata, position and speed
   * for playback state, the player itself, and a way to run work on the service thread. Most
   * callbacks return early when getPlayer gives null. buildStateBuilder and syncControls
   * dereference it directly, so every state update needs a player.
   */
  public interface PlayerHost
  {
    /**
     * Passed unchanged as the millisecond position of each PlaybackStateCompat built here.
     */
    long getPosition();

    long getDuration();

    long getTrackNumber();

    /**
     * Passed as the playback speed of each state, where 1.0 is normal speed.
     */
    float getTimeStretch();

    String getTitle();

    String getArtist();

    String getAlbum();

    /**
     * Fresh artwork, read on the service thread by updateSessionMetadata; a null result is
     * accepted.
     */
    Bitmap getAlbumArt();

    /**
     * Placeholder that updateMetadata uses whenever the cached artwork can't be matched to the
     * current album.
     */
    Bitmap getDefaultArt();

    AudioPlayer getPlayer();

    Context getContext();

    /**
     * Queue and artwork updates are posted through this instead of running on the caller's thread.
     */
    void runOnServiceThread(Runnable task);

    /**
     * Called from onSetRating; the returned string is ignored here, as is dislike's.
     */
    String like();

    String dislike();
  }

  protected MediaSessionCompat mediaSession; // session média exposée au système
  /**
   * Partial wake lock, created without reference counting, so a single release drops it however
   * many times it was acquired. It is set to null by release.
   */
  private PowerManager.WakeLock audioLock;
  /**
   * Runs releaseWakeLock RELEASE_DELAY_MS after scheduleWakeLockRelease; acquireWakeLock and
   * release cancel it.
   */
  private final DeferredTask lockTimer;
  /**
   * Album recorded when artwork was last cached. updateMetadata reuses the newest cached bitmap
   * only while the host's album still equals this.
   */
  String mLastAlbum;
  private final BroadcastReceiver controlsReceiver;
  private final IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
  /**
   * Pauses through the session's transport controls when output is about to become noisy, such as
   * when headphones are unplugged.
   */
  private final BroadcastReceiver mBecomingNoisyReceiver;
  /**
   * Lets registerNoisy and unregisterNoisy register the receiver at most once and never unregister
   * it twice, since Context.unregisterReceiver throws for a receiver that isn't registered.
   */
  boolean mReceiverRegistered = false;
  boolean enableBip = true; // désactivé pour un bip quand le bouton média passe par handleMediaButton

  private final PlayerHost host;
  SoundPool bip;
  MusicQuery musicStore;
  private final PlaylistDao playlistRepository;
  /**
   * Sound id returned by SoundPool.load and played by playBeep.
   */
  int idBip;
  /**
   * Set only by setPlayingState and cleared by the paused and stopped setters; gates the
   * IN_PROGRESS refresh.
   */
  boolean playing = false;

  // Derniers artworks transmis à la session, les plus anciens sont recyclés
  LinkedList<Bitmap> mArtworkCache = new LinkedList<>();
  private final BroadcastReceiver progressBroadcastReceiver;
  /**
   * Shared with scheduleBeep, which raises its requested level and reschedules it.
   */
  BeepTask beepRunnable;
  DeferredTask beepScheduler;

  /**
   * Pending beep. run plays the requested count and then resets it to 0.
   */
  private class BeepTask implements Runnable
  {
    private int mRequestedBip = 0;

    public int getRequestedBip()
    {
      return mRequestedBip;
    }

    public void setRequestedBip(int value)
    {
      mRequestedBip = value;
    }

    @Override public void run()
    {
      playBeep(mRequestedBip);
      // Reset after playing so that scheduleBeep accepts the next request again, even one at a
      // lower level.
      mRequestedBip = 0;
    }
  }

  /**
   * Order matters here: the beep sound and queries come first, then the session with its callback,
   * flags, button receiver and rating type, then the wake lock and receivers. Initial metadata and
   * a stopped state come last. Those last two calls go through buildStateBuilder, so
   * host.getPlayer must already return a player.
   */
  public SessionController(PlayerHost host)
  {
    this.host = host;
    beepRunnable = new BeepTask();
    beepScheduler = new DeferredTask(beepRunnable, BEEP_DEBOUNCE_MS);

    SoundPool.Builder bipBuilder = new SoundPool.Builder();
    bip = bipBuilder.build();
    // SoundPool loads asynchronously; the returned id is kept for playBeep.
    idBip = bip.load(host.getContext(), com.evvitro.loudplayer.R.raw.loudplayer_sound, 1);
    musicStore = new MusicQuery(host.getContext());
    playlistRepository = new PlaylistDao(host.getContext(), musicStore);
    lockTimer = new DeferredTask(this::releaseWakeLock, RELEASE_DELAY_MS);

    // Le callback du mediaSession traduit les ordres Android en appels au lecteur

    Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    // Media-button broadcast handed to the session constructor; recent Android versions require
    // new pending intents to declare FLAG_IMMUTABLE or FLAG_MUTABLE.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(host.getContext(), 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE);

    // No receiver component is given; media buttons go through the pending intent built just
    // above.
    mediaSession = new MediaSessionCompat(host.getContext(), host.getContext().getPackageName(), null, pendingIntent);
    mediaSession.setCallback(new MediaSessionCompat.Callback()
    {
      // Maps a browsable media id to a PlayerService request. A song inside a playlist or album
      // starts that container at the song, using type 4 or 1 plus MUSIC_SONG_ID; a lone song sends
      // its own id as type 2. Example: a song with playlist id 7 sends item id 7, type 4 and its
      // song id even if an album id is also set, because the playlist is checked first.
      @Override public void onPlayFromMediaId(String mediaId, Bundle extras)
      {
        if(host.getPlayer() == null)
          return;
        MediaId current = new MediaId(mediaId);
        AppLog.log("onPlayFromMediaId " + mediaId);

        if(current.getType().equals(MediaId.MediaType.SONG))
        {
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_MUSIC);
          if(current.getPlaylistId() != -1L)
          {
            intent.putExtra(MUSIC_SONG_ID, current.getId());
            intent.putExtra(MUSIC_TYPE, 4);
            intent.putExtra(MUSIC_ITEM_ID, current.getPlaylistId());
          }
          else if(current.getAlbumId() != -1L)
          {
            intent.putExtra(MUSIC_SONG_ID, current.getId());
            intent.putExtra(MUSIC_TYPE, 1);
            intent.putExtra(MUSIC_ITEM_ID, current.getAlbumId());
          }
          else
          {
            intent.putExtra(MUSIC_ITEM_ID, current.getId());
            intent.putExtra(MUSIC_TYPE, 2);
          }
          intent.putExtra(MUSIC_RANDOM, current.getShuffle());
          host.getContext().startService(intent);
        }
        else if(current.getType().equals(MediaId.MediaType.ALBUM))
        {
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_MUSIC);
          intent.putExtra(MUSIC_TYPE, 1);
          intent.putExtra(MUSIC_ITEM_ID, current.getAlbumId());
          intent.putExtra(MUSIC_RANDOM, current.getShuffle());
          host.getContext().startService(intent);
        }
        else if(current.getType().equals(MediaId.MediaType.ARTIST))
        {
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_MUSIC);
          intent.putExtra(MUSIC_TYPE, 0);
          intent.putExtra(MUSIC_ITEM_ID, current.getArtistId());
          intent.putExtra(MUSIC_RANDOM, current.getShuffle());
          host.getContext().startService(intent);
        }
        else if(current.getType().equals(MediaId.MediaType.PLAYLIST))
        {
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_MUSIC);
          intent.putExtra(MUSIC_TYPE, 4);
          intent.putExtra(MUSIC_ITEM_ID, current.getPlaylistId());
          intent.putExtra(MUSIC_RANDOM, current.getShuffle());
          host.getContext().startService(intent);
        }
        else if(current.getType().equals(MediaId.MediaType.RADIO))
        {
          // Radio sends the item's own id as type 5, the same type used for genres and text
          // search.
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_MUSIC);
          intent.putExtra(MUSIC_RANDOM, current.getShuffle());
          intent.putExtra(MUSIC_ITEM_ID, current.getId());
          intent.putExtra(MUSIC_TYPE, 5);
          host.getContext().startService(intent);

        }
        else if(current.getType().equals(MediaId.MediaType.HISTORY))
        {
          // History uses its own action and carries neither a type nor a shuffle flag.
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_HISTORY);
          intent.putExtra(MUSIC_ITEM_ID, current.getId());
          host.getContext().startService(intent);
        }
      }

      @Override public void onRewind()
      {
        if(host.getPlayer() == null)
          return;
        // Rewind jumps back to the very start of the track instead of stepping back.
        host.getPlayer().setTimeOffset(0.0);
      }

      @Override public void onSeekTo(long positionMs)
      {
        if(host.getPlayer() == null)
          return;
        // Session positions are milliseconds and the player's offset is seconds, so 90000 ms
        // becomes 90.0.
        host.getPlayer().setTimeOffset(positionMs * 0.001);
      }

      @Override public void onSetRating(RatingCompat rating)
      {
        // A set heart means like; any other rating, including an unset heart, calls dislike.
        if(rating.hasHeart())
        {
          host.like();
        }
        else
        {
          host.dislike();
        }
      }

      @Override public void onSkipToQueueItem(long queueId)
      {
        if(host.getPlayer() == null)
          return;
        // The queue id is used directly as the player's file index, narrowed to int.
        host.getPlayer().openFile((int) queueId);
      }

      @Override public void onSetShuffleMode(int shuffleMode)
      {
        if(host.getPlayer() == null)
          return;
        // Every shuffle mode other than SHUFFLE_MODE_ALL, including SHUFFLE_MODE_GROUP, turns
        // random mode off.
        host.getPlayer().setRandomModeDeferred(shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL);
      }

      @Override public void onSkipToNext()
      {
        if(host.getPlayer() == null)
          return;
        // A level 2 beep, heard as two tones, is queued before moving to the next track.
        scheduleBeep(2);
        host.getPlayer().nextTrack();
      }

      @Override public void onFastForward()
      {
        AudioPlayer player = host.getPlayer();
        if(player == null)
          return;
        scheduleBeep(2);
        // Jumps 5 seconds past the player's current time, which is also in seconds.
        player.setTimeOffset(player.getCurrentTime() + 5.0);
      }

      @Override public void onSetRepeatMode(int repeatMode)
      {
        if(host.getPlayer() == null)
          return;
        // REPEAT_MODE_ONE, REPEAT_MODE_GROUP and any other value all land on REPEAT_ONE.
        if(repeatMode == PlaybackStateCompat.REPEAT_MODE_ALL)
        {
          host.getPlayer().setRepeatModeDeferred(RepeatMode.REPEAT_ALL);
        }
        else if(repeatMode == PlaybackStateCompat.REPEAT_MODE_NONE)
        {
          host.getPlayer().setRepeatModeDeferred(RepeatMode.REPEAT_NONE);
        }
        else
        {
          host.getPlayer().setRepeatModeDeferred(RepeatMode.REPEAT_ONE);
        }
      }

      @Override public void onPlay()
      {
        if(host.getPlayer() == null)
          return;
        scheduleBeep(1);
        // A closed player has nothing loaded, so play asks the service to resume from history with
        // item id -1 instead of starting the player.
        if(Status.CLOSED.equals(host.getPlayer().getStatus()))
        {
          Intent intent = new Intent(host.getContext(), PlayerService.class);
          intent.setAction(ACTION_PLAY_HISTORY);
          intent.putExtra(MUSIC_ITEM_ID, -1L);
          host.getContext().startService(intent);
        }
        else
        {
          host.getPlayer().startPlayer();
        }
      }

      @Override public void onPause()
      {
        if(host.getPlayer() == null)
          return;
        scheduleBeep(1);
        // This path is also reached from onStop and from the noisy receiver through the transport
        // controls, so each of them queues a single beep too.
        host.getPlayer().stopPlaybackIfActive();
      }

      // Resolves a voice or text search to one PlayerService request. Extras give typed fields and
      // a focus MIME type, and a keyword in the query can move the title into the field it names.
      // The focus selects one lookup; if that fails, the title is tried as album, then artist,
      // genre and playlist. If still nothing matches, the title or the query is sent as a type 5
      // search string.
      @Override public void onPlayFromSearch(String query, Bundle extras)
      {
        if(host.getPlayer() == null)
          return;
        Intent intent = new Intent(host.getContext(), PlayerService.class);
        intent.setAction(ACTION_PLAY_MUSIC);
        boolean notFound = true;
        // extras is dereferenced without a check, so callers such as sendCommand must pass a
        // bundle.
        String artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        String album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
        String genre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
        String playList = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
        String title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        String mediaFocus = extras.getString("android.intent.extra.focus");

        /* Quand la requête nomme le type cherché, le titre sert de nom pour ce type */
        if(query != null && query.contains("album"))
        {
          if(album == null)
          {
            if(title != null)
            {
              album = title;
              mediaFocus = "vnd.android.cursor.item/album";
              title = null;
            }
          }
        }
        else if(query != null && query.contains("artist"))
        {

          if(artist == null)
          {
            if(title != null)
            {
              artist = title;
              mediaFocus = "vnd.android.cursor.item/artist";
              title = null;
            }
          }
        }
        else if(query != null && query.contains("playlist"))
        {

          if(playList == null)
          {
            if(title != null)
            {
              playList = title;
              mediaFocus = "vnd.android.cursor.item/playlist";
              title = null;
            }
          }
        }
        else if(query != null && query.contains("genre"))
        {

          if(genre == null)
          {
            if(title != null)
            {
              genre = title;
              mediaFocus = "vnd.android.cursor.item/genre";
              title = null;
            }
          }
        }

        AppLog.log("onPlayFromSearch :query='" + query + "' mediaFocus='" + mediaFocus + "' artist='" + artist + "' album='" + album + "' genre='" + genre
            + "' playList='" + playList + "' title='" + title + "' ");

        // Each lookup gives a negative id when nothing matches; only a non-negative id fills the
        // intent and clears notFound.
        if(TextUtils.equals(mediaFocus, "vnd.android.cursor.item/artist"))
        {

          long id = musicStore.findArtistId(artist);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 0);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found artist");

          }
        }
        else if(TextUtils.equals(mediaFocus, "vnd.android.cursor.item/album"))
        {
          // The album lookup is narrowed by artist, which may be null.
          long id = musicStore.findAlbumId(album, artist);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 1);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found album");

          }
        }
        else if(TextUtils.equals(mediaFocus, "vnd.android.cursor.item/genre"))
        {
          long id = musicStore.findGenreId(genre);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 5);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found genre");

          }
        }

        else if(TextUtils.equals(mediaFocus, "vnd.android.cursor.item/playlist"))
        {

          long id = playlistRepository.findPlaylistIdByName(playList);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 4);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found playlist");

          }
        }

        else if(TextUtils.equals(mediaFocus, "vnd.android.cursor.item/audio"))
        {

          // Song focus matches the title against album and artist as well.
          long id = musicStore.findSongId(title, album, artist);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 2);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found song");

          }
        }
        // The fallbacks run only while nothing has matched and a title survived the keyword step;
        // the first match stops the rest.
        if(notFound && title != null) // Le titre est essayé comme nom d'album
        {

          long id = musicStore.findAlbumId(title, artist);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 1);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found album (guessed)");

          }
        }
        if(notFound && title != null) // puis comme artiste
        {

          long id = musicStore.findArtistId(title);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 0);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found artist (guessed)");

          }
        }
        if(notFound && title != null) // puis comme genre
        {

          long id = musicStore.findGenreId(title);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 5);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found genre (guessed)");

          }
        }
        if(notFound && title != null) // puis comme playlist
        {

          long id = playlistRepository.findPlaylistIdByName(title);
          if(id >= 0)
          {
            intent.putExtra(MUSIC_ITEM_ID, id);
            intent.putExtra(MUSIC_TYPE, 4);
            notFound = false;
            AppLog.log("onPlayFromSearch : has found playlist (guessed)");

            // Starts the service and returns here, which has the same effect as falling through
            // with notFound cleared.
            host.getContext().startService(intent);
            return;
          }
        }
        // Example: title "Jazz" matched nothing through the focus or any fallback, so the intent
        // carries MUSIC_SEARCH_STRING "Jazz" with type 5; with no title, the whole query string is
        // sent instead.
        if(notFound)
        {
          if(title != null)
            intent.putExtra(MUSIC_SEARCH_STRING, title);
          else
            intent.putExtra(MUSIC_SEARCH_STRING, query);
          intent.putExtra(MUSIC_TYPE, 5);
          AppLog.log("onPlayFromSearch : default play");
        }
        host.getContext().startService(intent);
      }

      @Override public void onPlayFromUri(Uri uri, Bundle extras)
      {
        // Hands the URI to PlayerService as an ACTION_VIEW request; this is one of the callbacks
        // that don't look for a player first.
        Intent intent = new Intent(host.getContext(), PlayerService.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        host.getContext().startService(intent);
      }

      @Override public void onAddQueueItem(MediaDescriptionCompat description)
      {
        if(host.getPlayer() == null)
          return;
        StringVector queueItems;
        queueItems = new StringVector();
        // The new item is identified only by its media URI string, so the description must carry a
        // URI.
        queueItems.add(description.getMediaUri().toString());
        host.getPlayer().replaceOrAddDeferred(queueItems, false, false);
      }

      @Override public void onRemoveQueueItem(MediaDescriptionCompat description)
      {
        if(host.getPlayer() == null)
          return;
        String[] fileArray = {description.getMediaUri().toString()};
        // Removal also matches by media URI, wrapped as a one-element list.
        host.getPlayer().removeFileList(Arrays.asList(fileArray));
      }

      @Override public void onCustomAction(String action, Bundle extras)
      {
        if(host.getPlayer() == null)
          return;
        // Values come from the extras built by buildStateBuilder, which already hold the next
        // setting, so applying them unchanged toggles or cycles the mode.
        if(action.equals(ACTION_TOGGLE_RANDOM))
        {
          boolean random = extras.getBoolean(MUSIC_RANDOM);
          host.getPlayer().setRandomModeDeferred(random);
        }
        else if(action.equals(ACTION_TOGGLE_AMPLIFIER))
        {
          boolean amplifier = extras.getBoolean(MUSIC_AMPLI);
          host.getPlayer().setAmplifierDeferred(amplifier);
        }
        else if(action.equals(ACTION_CYCLE_REPEAT))
        {
          // A missing repeat extra defaults to 0 before conversion with swigToEnum.
          int repeat = extras.getInt(MUSIC_REPEAT, 0);
          RepeatMode r = RepeatMode.swigToEnum(repeat);
          host.getPlayer().setRepeatModeDeferred(r);
        }
      }

      @Override public boolean onMediaButtonEvent(Intent mediaButtonEvent)
      {
        AppLog.log("bip : onMediaButtonEvent");
        // Logs, then defers to the default handling, which turns key events into the transport
        // callbacks above.
        return super.onMediaButtonEvent(mediaButtonEvent);
      }

      @Override public void onStop()
      {
        // Stop is handled exactly as pause, so the player is not closed.
        onPause();

      }

      @Override public void onSkipToPrevious()
      {
        if(host.getPlayer() == null)
          return;
        // Previous is the only command with a level 3 beep, which plays three tones.
        scheduleBeep(3);
        host.getPlayer().prevTrack(true);
      }
    });
    // The queue flag lets controllers reach onAddQueueItem, onRemoveQueueItem and
    // onSkipToQueueItem.
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
    mediaSession.setQueueTitle(host.getContext().getString(R.string.app_name));

    // Intent de bascule lecture/pause transmis à la session
    Intent sessionIntent = new Intent(host.getContext().getApplicationContext(), PlayerService.class);
    // Media buttons delivered to this pending intent reach PlayerService as TOGGLE_PLAY_MUSIC.
    sessionIntent.setAction(TOGGLE_PLAY_MUSIC);
    PendingIntent mediaButtonIntent = getServiceIntent(sessionIntent);
    mediaSession.setMediaButtonReceiver(mediaButtonIntent);

    // A heart rating matches the like and dislike split in onSetRating.
    mediaSession.setRatingType(RatingCompat.RATING_HEART);

    PowerManager powerManager = (PowerManager) host.getContext().getSystemService(Context.POWER_SERVICE);
    audioLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    audioLock.setReferenceCounted(false);

    mBecomingNoisyReceiver = new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        // Goes through the session so the pause takes the same path as any controller's pause,
        // beep included.
        mediaSession.getController().getTransportControls().pause();
      }
    };

    LocalBroadcastManager broadcastRegistry = LocalBroadcastManager.getInstance(host.getContext());
    controlsReceiver = new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        // Mirrors the player's repeat and shuffle settings onto the session after a settings
        // change.
        syncControls();
      }
    };
    broadcastRegistry.registerReceiver(controlsReceiver, new IntentFilter(CONTROLS_CHANGED));

    progressBroadcastReceiver = new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        if(playing)
          setPlayingState();
      }
    };
    broadcastRegistry.registerReceiver(progressBroadcastReceiver, new IntentFilter(IN_PROGRESS));
    // Cache is still empty here, so this uses default art; setStoppedState then gives
    // refreshPlaybackState a state to read.
    updateMetadata();
    setStoppedState();
  }

  /**
   * Keeps the current state code and rebuilds the actions, position and speed around it. It reads
   * the session's existing playback state, which the constructor always sets.
   */
  public void refreshPlaybackState()
  {
    PlaybackStateCompat playbackState = buildStateBuilder().setState(mediaSession.getController().getPlaybackState().getState(), host.getPosition(), host.getTimeStretch())
        .build();
    mediaSession.setPlaybackState(playbackState);
  }

  public void release()
  {
    // Pending tasks are cancelled first so neither the beep nor the deferred lock release can run
    // against the fields nulled below.
    beepScheduler.cancelPending();
    lockTimer.cancelPending();
    // Must run before audioLock and mediaSession are nulled, because it reads both.
    releaseWakeLock();
    mediaSession.release();
    mediaSession = null;
    audioLock = null;
    bip.release();
    bip = null;
    unregisterNoisy();
    LocalBroadcastManager broadcastRegistry = LocalBroadcastManager.getInstance(host.getContext());
    broadcastRegistry.unregisterReceiver(controlsReceiver);
    broadcastRegistry.unregisterReceiver(progressBroadcastReceiver);
  }

  /**
   * Only raises the pending level. With level 2 pending, a level 1 request is ignored, while a
   * level 3 one replaces it and reschedules. Level 1 is play or pause, level 2 next or fast
   * forward, and level 3 previous.
   */
  void scheduleBeep(int beepLevel)
  {
    if(beepRunnable.getRequestedBip() < beepLevel)
    {
      beepRunnable.setRequestedBip(beepLevel);
      beepScheduler.scheduleAfter(BEEP_QUEUE_DELAY_MS);
    }
  }

  /**
   * From Android O a foreground-service pending intent is used, because a plain service can't be
   * started while the app is in the background. Request code 0 with FLAG_UPDATE_CURRENT makes each
   * call reuse one pending intent and refresh its extras.
   */
  PendingIntent getServiceIntent(Intent intent)
  {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      return PendingIntent.getForegroundService(host.getContext().getApplicationContext(), 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    return PendingIntent.getService(host.getContext().getApplicationContext(), 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Skips one beep after a button came through handleMediaButton, and every beep in car mode,
   * resetting enableBip either way. The loop count is beepCount - 1, so level 3 plays the sound
   * three times.
   */
  private void playBeep(int beepCount)
  {
    if(!enableBip || ViewUtils.isCarMode(host.getContext()))
      enableBip = true;
    else
    {
      bip.play(idBip, 1.0f, 1.0f, 1, beepCount - 1, 1.0f);
      AppLog.log("bip=" + beepCount);
    }

  }

  public MediaControllerCompat getController()
  {
    return mediaSession.getController();
  }

  public MediaSessionCompat.Token getSessionToken()
  {
    return mediaSession.getSessionToken();
  }

  /**
   * MediaButtonReceiver dispatches the intent's key event to the session callback; when an event
   * is found, the beep it triggers is suppressed.
   */
  public KeyEvent handleMediaButton(Intent intent)
  {
    KeyEvent event = MediaButtonReceiver.handleIntent(mediaSession, intent);
    if(event != null)
    {
      enableBip = false;
      AppLog.log("bip : handleIntent");
    }
    return event;
  }

  /**
   * Sends a text command through the session as a search, so it ends in onPlayFromSearch with
   * these extras.
   */
  public void sendCommand(String command, Bundle extras)
  {
    mediaSession.getController().getTransportControls().playFromSearch(command, extras);
  }

  /**
   * A repeat mode outside the three known values leaves the session's repeat mode unchanged.
   */
  private void syncControls()
  {
    RepeatMode r = host.getPlayer().getRepeatMode();
    if(r.equals(RepeatMode.REPEAT_NONE))
      mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_NONE);
    else if(r.equals(RepeatMode.REPEAT_ALL))
      mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ALL);
    else if(r.equals(RepeatMode.REPEAT_ONE))
      mediaSession.setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);

    if(host.getPlayer().isRandomMode())
      mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
    else
      mediaSession.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);

    // Rebuilds the state so the custom action icons and next values match the new settings.
    refreshPlaybackState();
  }

  /**
   * STARTING takes the lock and shows buffering, and PLAYING plays and listens for noisy output.
   * STOPPED shows paused and CLOSED stopped; both drop the noisy receiver and schedule the lock
   * release. OPENED, NEW_FILE and CONTENT_CHANGED refresh metadata or the queue, and null is
   * ignored.
   */
  public void onStatusChanged(Status s)
  {
    if(s == null)
      return;
    if(s.equals(Status.STOPPED))
    {
      setPausedState();
      unregisterNoisy();
      scheduleWakeLockRelease();
    }
    else if(s.equals(Status.STARTING))
    {
      acquireWakeLock();
      setBufferingState();
    }
    else if(s.equals(Status.PLAYING))
    {
      setPlayingState();
      registerNoisy();
    }
    else if(s.equals(Status.CLOSED))
    {
      setStoppedState();
      unregisterNoisy();
      scheduleWakeLockRelease();

    }
    else if(s.equals(Status.OPENED))
    {
      reportOpened();
      updateMetadata();
      notifyContentChanged();
    }
    else if(s.equals(Status.NEW_FILE))
    {
      updateMetadata();
      notifyContentChanged();

    }
    else if(s.equals(Status.CONTENT_CHANGED))
    {
      notifyContentChanged();
    }
  }

  public void notifyContentChanged()
  {
    // The session check turns a call after release into a no-op.
    if(host != null && mediaSession != null)

      host.runOnServiceThread(this::updateQueue);
  }

  private void reportOpened()
  {
    setPausedState();
    updateMetadata();
  }

  /**
   * Publishes metadata twice. It first sends cached or default art at once, then
   * updateSessionMetadata sends fresh art on the service thread. The newest cached bitmap is
   * reused only when its album matches, so the next track of the same album keeps its art until
   * the new bitmap arrives.
   */
  private void updateMetadata()
  {

    Bitmap useBitmap = null;
    if(mLastAlbum != null && mArtworkCache.size() != 0 && AppLog.areEqual(mLastAlbum, host.getAlbum()))
      useBitmap = mArtworkCache.getLast();
    else
      useBitmap = host.getDefaultArt();

    MediaMetadataCompat metaData = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, host.getTitle())
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, host.getArtist()).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, host.getAlbum())
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, host.getDuration()).putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, host.getTrackNumber())
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, useBitmap).build();
    mediaSession.setMetadata(metaData);
    host.runOnServiceThread(this::updateSessionMetadata);
  }

  private void registerNoisy()
  {
    if(!mReceiverRegistered)
    {
      host.getContext().registerReceiver(mBecomingNoisyReceiver, mNoisyIntentFilter);
      mReceiverRegistered = true;
    }
  }

  private void unregisterNoisy()
  {
    if(mReceiverRegistered)
    {
      host.getContext().unregisterReceiver(mBecomingNoisyReceiver);
      mReceiverRegistered = false;
    }
  }

  private void acquireWakeLock()
  {
    // Cancelled first so a release scheduled by an earlier stop can't drop the lock during the new
    // playback.
    lockTimer.cancelPending();
    if(!audioLock.isHeld())
    {
      // Acquired with no timeout; the session is activated alongside, and releaseWakeLock undoes
      // both together.
      audioLock.acquire();

      mediaSession.setActive(true);
      AppLog.log("Session and lock actives");

    }
  }

  private void releaseWakeLock()
  {
    // The isHeld check lets both the deferred task and release call this without releasing twice.
    if(audioLock.isHeld())
    {
      audioLock.release();
      mediaSession.setActive(false);
      AppLog.log("Session and lock released");

    }
  }

  // Libère le verrou et désactive la session après RELEASE_DELAY_MS
  private void scheduleWakeLockRelease()
  {
    lockTimer.schedule();
  }

  private void updateQueue()
  {
    // Runs on the service thread, posted by notifyContentChanged.
    mediaSession.setQueue(host.getPlayer().getQueueItems());
  }

  /**
   * Trims the cache to two entries before adding, so it never holds more than three bitmaps.
   * Example: with three cached, the oldest is popped and recycled, leaving two, and the new one
   * brings it back to three. A bitmap that arrives already recycled is neither cached nor
   * published, and the metadata then carries null art.
   */
  private void updateSessionMetadata()
  {
    AppLog.log("updateSessionMetadata : update");

    Bitmap art = host.getAlbumArt();
    if(art != null)
    {
      while(mArtworkCache.size() > 2)
      {
        Bitmap oldArt = mArtworkCache.pop();
        if(!oldArt.isRecycled())
        {
          oldArt.recycle();
          AppLog.log("updateSessionMetadata : recycling bitmap");
        }
      }

      if(art.isRecycled())
      {
        AppLog.log("updateSessionMetadata : recycled bitmap used !");
        art = null;
      }
      else
        mArtworkCache.add(art);

    }

    // Recorded even when the art was null or recycled, so updateMetadata compares against the
    // latest album.
    mLastAlbum = host.getAlbum();
    MediaMetadataCompat metaData = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, host.getTitle())
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, host.getArtist()).putString(MediaMetadataCompat.METADATA_KEY_ALBUM, host.getAlbum())
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, host.getDuration()).putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, host.getTrackNumber())
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art).build();
    mediaSession.setMetadata(metaData);
  }

  /**
   * Base of every playback state: the action mask plus random, repeat and amplifier custom actions
   * whose icons show the current settings. All three actions carry the same extras bundle holding
   * the next values, and onCustomAction reads only the key for the action pressed.
   */
  private PlaybackStateCompat.Builder buildStateBuilder()
  {

    int drawable;
    if(host.getPlayer().getRepeatMode().equals(RepeatMode.REPEAT_NONE))
      drawable = R.drawable.ic_av_replay_48dp;
    else if(host.getPlayer().getRepeatMode().equals(RepeatMode.REPEAT_ONE))
      drawable = R.drawable.ic_av_repeat_one_48dp;
    else if(host.getPlayer().getRepeatMode().equals(RepeatMode.REPEAT_ALL))
      drawable = R.drawable.ic_av_repeat_48dp;
    else
    {
      drawable = R.drawable.ic_av_replay_48dp;
      AppLog.log("Repeat Mode unknown " + host.getPlayer().getRepeatMode());
    }

    int drawableShuffle;
    if(host.getPlayer().isRandomMode())
      drawableShuffle = R.drawable.ic_av_shuffle_48dp;
    else
      drawableShuffle = R.drawable.ic_av_shuffle_48p;

    int drawableAmpli;

    if(host.getPlayer().hasAmplifier())
      drawableAmpli = R.drawable.ic_amplifier_on;
    else
      drawableAmpli = R.drawable.ic_amplifier_off;

    // Valeurs suivantes de répétition, aléatoire et amplificateur, communes aux trois actions
    Bundle extras = new Bundle();
    // Next repeat value wraps at 3: a current value of 2 gives 0, and 0 gives 1.
    int newValue = (host.getPlayer().getRepeatMode().swigValue() + 1) % 3;

    extras.putInt(MUSIC_REPEAT, newValue);
    extras.putBoolean(MUSIC_RANDOM, !host.getPlayer().isRandomMode());
    extras.putBoolean(MUSIC_AMPLI, !host.getPlayer().hasAmplifier());

    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(SUPPORTED_ACTIONS);

    stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(ACTION_TOGGLE_RANDOM,
        host.getContext().getString(R.string.action_toggle_random), (drawableShuffle)).setExtras(extras).build());

    stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(ACTION_CYCLE_REPEAT,
        host.getContext().getString(R.string.action_cycle_repeat), (drawable)).setExtras(extras).build());

    stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(ACTION_TOGGLE_AMPLIFIER,
        host.getContext().getString(R.string.action_toggle_amplifier), (drawableAmpli)).setExtras(extras).build());

    return stateBuilder;
  }

  private void setBufferingState()
  {
    // Buffering keeps the host's position rather than NO_POSITION.
    PlaybackStateCompat state = buildStateBuilder().setState(PlaybackStateCompat.STATE_BUFFERING, host.getPosition(), host.getTimeStretch())
        .build();
    mediaSession.setPlaybackState(state);
  }

  private void setPausedState()
  {
    playing = false;
    PlaybackStateCompat state = buildStateBuilder().setState(PlaybackStateCompat.STATE_PAUSED, host.getPosition(), host.getTimeStretch())
        .build();
    mediaSession.setPlaybackState(state);
  }

  private void setStoppedState()
  {
    playing = false;
    // Stopped is the only state reported without a position.
    PlaybackStateCompat state = buildStateBuilder().setState(PlaybackStateCompat.STATE_STOPPED, NO_POSITION, host.getTimeStretch())
        .build();
    mediaSession.setPlaybackState(state);
  }

  private void setPlayingState()
  {
    // Set first so that IN_PROGRESS broadcasts keep refreshing the position while playback
    // continues.
    playing = true;
    PlaybackStateCompat state = buildStateBuilder().setState(PlaybackStateCompat.STATE_PLAYING, host.getPosition(), host.getTimeStretch())
        .build();
    mediaSession.setPlaybackState(state);
  }

}
