/*
 * Robolectric tests that drive the player service's media session the way a car or headset would.
 * They use a MediaControllerCompat on the service's session token, media-button intents and direct
 * AudioPlayer calls. setUp writes a four-song library and connects. host.advance moves the
 * simulated clock so queued work runs, and queue() reads the player's queue back as song ids.
 * Media ids such as "sng:3:alb=2" or "rad:-1:rnd=SHUFFLE_TRACKS" pick what is played.
 */
package app.playback.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.music.MusicQuery;

import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.acsp.StringVector;
import com.evvitro.acsp.OptiPlayer.Status;
import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;
import com.evvitro.loudplayer.playlist.Playlist;
import com.evvitro.loudplayer.playlist.PlaylistDao;
import com.evvitro.loudplayer.playlist.PlaylistItem;
import com.evvitro.loudplayer.playlist.PlayerState;
import com.evvitro.loudplayer.playlist.StateHistoryStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The media session as a car or a headset drives it: its controller's transport controls and media buttons. */
@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {
    /**
     * Prefix of every song path; queue() strips it to leave the id, so SONG + "3" gives "3".
     */
    private static final String SONG = "content://media/external/audio/media/";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private LoudPlayerHost host;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // ids in scan order: songs 1 Four (Jazz/Beta/Third), 2 One and 3 Two (Rock/Alpha/First), 4 Three (Rock/Alpha/Second)
        TestMusic.library(dir.getRoot(), "Rock/Alpha/First/01 One", "Rock/Alpha/First/02 Two",
                "Rock/Alpha/Second/01 Three", "Jazz/Beta/Third/01 Four");
        connect();
    }

    /**
     * Builds a fresh host and controller; the first test calls it again to start over after
     * onDestroy.
     */
    private void connect() {
        host = new LoudPlayerHost();
        controller = new MediaControllerCompat(host.app, host.service.getSessionToken());
    }

    private MediaControllerCompat.TransportControls controls() {
        return controller.getTransportControls();
    }

    private AudioPlayer player() {
        return host.service.getPlayer();
    }

    private String title() {
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /** The player's queue, as song ids, after the command has run. */
    private List<String> queue() {
        // Gives the command 1000 ms to load the queue, so callers need not advance the clock
        // themselves.
        host.advance(1000);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < player().getFilesCount(); i++)
            ids.add(player().getFilePath(i).substring(SONG.length()));
        return ids;
    }

    private void button(int keyCode) {
        // Only an ACTION_DOWN event is sent, as an intent to the service, the way the platform
        // delivers media buttons.
        host.start(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        host.advance(100);
    }

    @Test
    public void transportControlsAndMediaButtonsDriveThePlayer() {
        controls().playFromMediaId("art:2", null); // a first run leaves Two paused at 2 s
        host.advance(1000);
        controls().skipToNext();
        host.advance(3000);
        controls().seekTo(2000);
        controls().pause();
        host.advance(500);
        // Destroying the service ends the first run, and the fresh host built by connect() starts
        // with a CLOSED player.
        host.service.onDestroy();

        connect();
        assertEquals(Status.CLOSED, player().getStatus());
        controls().play(); // plays the last saved state
        host.advance(1000);
        assertEquals("2-Two", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // A position of at least 2000 ms shows that the seek made before the restart was kept.
        assertTrue(controller.getPlaybackState().getPosition() >= 2000);
        controls().pause();
        controls().seekTo(3000);
        controls().fastForward();
        host.advance(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // While paused, fastForward moves the position from 3 s to 8 s and does not resume
        // playback.
        assertEquals(8.0, player().getCurrentTime(), 0.01);
        controls().rewind();
        host.advance(100);
        // Rewinding from 8 s lands at the start of the song.
        assertEquals(0.0, player().getCurrentTime(), 0.01);
        controls().skipToNext();
        host.advance(100);
        // Titles read as track number, dash and name; in the artist queue, Three of album Second
        // follows Two.
        assertEquals("1-Three", title());
        controls().skipToPrevious();
        host.advance(100);
        assertEquals("2-Two", title());
        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        host.advance(1000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        // The media NEXT button moves through the queue just like skipToNext.
        assertEquals("1-Three", title());
        host.advance(3000);
        controls().stop();
        host.advance(100);
        // stop leaves the player STOPPED rather than CLOSED.
        assertEquals(Status.STOPPED, player().getStatus());
    }

    @Test
    public void repeatShuffleAndCustomActionsSetTheModes() {
        // Album 2 is First, which holds songs 2 and 3.
        controls().playFromMediaId("alb:2", null);
        host.advance(1000);
        controls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        controls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        host.advance(100);
        assertEquals(RepeatMode.REPEAT_ONE, player().getRepeatMode());
        assertTrue(player().isRandomMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ONE, controller.getRepeatMode());
        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());

        // a car shows the state's custom actions and sends the one tapped with its extras
        for (PlaybackStateCompat.CustomAction action : controller.getPlaybackState().getCustomActions()) {
            // Each action is sent once with its own extras, in the order the playback state lists
            // them.
            controls().sendCustomAction(action, action.getExtras());
            host.advance(100);
        }
        // One send of each custom action turns shuffle off, moves repeat from REPEAT_ONE to
        // REPEAT_ALL and turns the amplifier off.
        assertFalse(player().isRandomMode());
        assertEquals(RepeatMode.REPEAT_ALL, player().getRepeatMode());
        assertFalse(player().hasAmplifier());
    }

    @Test
    public void playFromMediaIdAndUriPlaySongAlbumArtistPlaylistRadioHistoryAndFile() {
        controls().playFromMediaId("sng:1", null);
        // A plain song id queues that song alone.
        assertEquals(Arrays.asList("1"), queue());
        controls().playFromMediaId("sng:3:alb=2", null);
        // The alb=2 suffix queues the whole album First but starts on song 3.
        assertEquals(Arrays.asList("2", "3"), queue());
        assertEquals(SONG + 3, player().getCurrentFilePath());
        controls().playFromMediaId("alb:3", null);
        // Album 3 is Second, whose only song is id 4.
        assertEquals(Arrays.asList("4"), queue());
        controls().playFromMediaId("art:2", null);
        // Artist 2 is Alpha, and its three Rock songs are queued in id order.
        assertEquals(Arrays.asList("2", "3", "4"), queue());

        long road = playlist("Road", new PlaylistItem(PlaylistItem.ItemType.ALBUM, 3),
                new PlaylistItem(PlaylistItem.ItemType.SONG, 1));
        controls().playFromMediaId("ply:" + road, null);
        // Playlist items expand in their stored order: album 3 gives song 4, then song 1 follows.
        assertEquals(Arrays.asList("4", "1"), queue());

        // The radio with -1 and rnd=SHUFFLE_TRACKS queues all four songs shuffled, so only the
        // count is checked.
        controls().playFromMediaId("rad:-1:rnd=SHUFFLE_TRACKS", null);
        assertEquals(4, queue().size());
        assertTrue(player().isRandomMode());

        controls().playFromUri(Uri.parse(SONG + 3), null); // a library song plays with its album
        // The queue is sorted, so only which songs are present is checked, not their order.
        assertEquals(Arrays.asList("2", "3"), sorted(queue()));
        assertEquals(SONG + 3, player().getCurrentFilePath());

        PlayerState entry = new PlayerState();
        entry.setAlbumId(1);
        entry.setCurrentSongId(1);
        new StateHistoryStore(host.app).save(entry);
        // The entry's row id, read after save, forms the hst: media id.
        controls().playFromMediaId("hst:" + entry.getRowId(), null);
        // The history entry's song 1 is what gets queued.
        assertEquals(Arrays.asList("1"), queue());
    }

    /**
     * Saves the playlist first so it has an id, then appends the items in order and returns that
     * id.
     */
    private long playlist(String name, PlaylistItem... items) {
        PlaylistDao playlists = new PlaylistDao(host.app, new MusicQuery(host.app));
        Playlist playlist = new Playlist(name);
        playlists.savePlaylist(playlist);
        for (PlaylistItem item : items)
            playlists.addContent(playlist, item);
        return playlist.getId();
    }

    private List<String> search(String query, String... extras) {
        Bundle bundle = new Bundle();
        // Extras come as key/value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2)
            bundle.putString(extras[i], extras[i + 1]);
        controls().playFromSearch(query, bundle);
        return queue();
    }

    @Test
    public void playFromSearchFindsTheFocusThenTriesTheTitle() {
        // Gives the playlist-focus and title-only cases a playlist named Road that holds song 4.
        playlist("Road", new PlaylistItem(PlaylistItem.ItemType.SONG, 4));
        String focus = MediaStore.EXTRA_MEDIA_FOCUS;

        assertEquals(Arrays.asList("1"), search("beta",
                focus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ARTIST, "Beta"));
        assertEquals(Arrays.asList("2", "3"), search("first",
                focus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ALBUM, "First"));
        assertEquals(Arrays.asList("2", "3", "4"), sorted(search("rock",
                focus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_GENRE, "Rock")));
        assertEquals(Arrays.asList("4"), search("road",
                focus, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_PLAYLIST, "Road"));
        assertEquals(Arrays.asList("3"), search("two",
                focus, "vnd.android.cursor.item/audio", MediaStore.EXTRA_MEDIA_TITLE, "Two"));
        // a title alone is tried as an album, an artist, a genre, a playlist, else searched among the titles
        assertEquals(Arrays.asList("4"), search("second", MediaStore.EXTRA_MEDIA_TITLE, "Second"));
        // Beta matches no album, so the artist is tried next; in the same way Jazz falls through
        // to the genre, Road to the playlist and Two to the titles.
        assertEquals(Arrays.asList("1"), search("beta", MediaStore.EXTRA_MEDIA_TITLE, "Beta"));
        assertEquals(Arrays.asList("1"), search("jazz", MediaStore.EXTRA_MEDIA_TITLE, "Jazz"));
        assertEquals(Arrays.asList("4"), search("road", MediaStore.EXTRA_MEDIA_TITLE, "Road"));
        assertEquals(Arrays.asList("3"), search("two", MediaStore.EXTRA_MEDIA_TITLE, "Two"));
    }

    private static List<String> sorted(List<String> ids) {
        // Sorts the list in place and returns the same list.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void queueItemsAreAddedRemovedAndSkippedTo() {
        controls().playFromMediaId("alb:2", null);
        // Called only to wait for the album to load; its result is not used.
        queue();
        controller.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId("sng:1")
                .setMediaUri(Uri.parse(SONG + 1)).build());
        // The added queue item goes to the end of the queue.
        assertEquals(Arrays.asList("2", "3", "1"), queue());
        // Index 2 is the added song 1, whose title is 1-Four.
        controls().skipToQueueItem(2);
        host.advance(500);
        assertEquals("1-Four", title());
        // The item to remove is given by its media uri alone, with no media id.
        controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaUri(Uri.parse(SONG + 2)).build());
        assertEquals(Arrays.asList("3", "1"), queue());
    }

    @Test
    public void heartRatingAddsTheSongToTheDefaultPlaylistOrRemovesIt() {
        controls().playFromMediaId("sng:3", null);
        host.advance(1000);
        PlaylistDao playlists = new PlaylistDao(host.app, new MusicQuery(host.app));
        // A true heart adds the current song to the default playlist as a SONG item, and a false
        // heart removes it again.
        controls().setRating(RatingCompat.newHeartRating(true));
        host.advance(100);
        assertNotNull(playlists.getDefaultPlaylist().findSong(3, PlaylistItem.ItemType.SONG));
        controls().setRating(RatingCompat.newHeartRating(false));
        host.advance(100);
        assertNull(playlists.getDefaultPlaylist().findSong(3, PlaylistItem.ItemType.SONG));
    }

    @Test
    public void sessionPublishesTheSongAndTheStateThePlayerIsIn() {
        // Before any command, the session reports STOPPED.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        controls().playFromMediaId("sng:3:alb=2", null);
        host.advance(1000);
        MediaMetadataCompat song = controller.getMetadata();
        assertEquals("2-Two", song.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Alpha", song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("First", song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // The duration is published in milliseconds.
        assertEquals(10000, song.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(song.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        PlaybackStateCompat playing = controller.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playing.getState());
        // The published position is the player's time in seconds times 1000, truncated to a long.
        assertEquals((long) (player().getCurrentTime() * 1000), playing.getPosition());
        controls().pause();
        host.advance(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        controls().play();
        // One millisecond after play, the session still reports BUFFERING.
        host.advance(1);
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state());
        host.advance(100);

        controls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        host.advance(100);
        controls().skipToNext();
        host.advance(3000);
        assertFalse(title().contains("-")); // shuffled: no track number
        List<Integer> icons = new ArrayList<>();
        for (PlaybackStateCompat.CustomAction action : controller.getPlaybackState().getCustomActions())
            icons.add(action.getIcon());
        // The custom actions appear in a fixed order: shuffle, repeat, then amplifier.
        assertEquals(Arrays.asList(R.drawable.ic_av_shuffle_48dp, R.drawable.ic_av_repeat_48dp, R.drawable.ic_amplifier_on), icons);
    }

    @Test
    public void aSavedSongMissingFromItsPlaylistIsAddedBackElseReportedFailed() {
        List<String> told = new ArrayList<>();
        // Records each callback as text, so the order of the events can be checked as well.
        AudioPlayer.PlaylistCallback callback = new AudioPlayer.PlaylistCallback() {
            @Override public void onTrackAdded(String path) { told.add("added " + path); }
            @Override public void onTrackFailed(String path) { told.add("failed " + path); }
            @Override public void onLoadFinished(boolean success) { told.add("loaded " + success); }
        };
        StringVector songs = new StringVector();
        songs.add(SONG + 1);
        // The requested song 2 is missing from the one-song list.
        player().loadPlaylistDeferred(songs, SONG + 2, 5, callback);
        host.advance(100);
        player().loadPlaylistDeferred(songs, SONG + 9, 5, callback); // the library has no song 9
        host.advance(100);
        // Song 2 is added back and the load reports true; song 9 is reported failed, yet its load
        // still reports true.
        assertEquals(Arrays.asList("added " + SONG + 2, "loaded true", "failed " + SONG + 9, "loaded true"), told);
    }

    @Test
    public void turningTheBuiltInEffectsOffRestartsThePlayingSong() {
        controls().playFromMediaId("sng:1", null);
        host.advance(1000);
        List<Status> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // The status arrives as an int extra and is turned back into a Status with
                // swigToEnum; a missing extra reads as 0.
                statuses.add(Status.swigToEnum(intent.getIntExtra("STATUS_VALUE", 0)));
            }
        }, new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED"));
        // commit writes the preference at once, before the clock is advanced.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("use_bi_effects", false).commit();
        host.advance(1000);
        // Passing through STARTING shows that the playing song was started again.
        assertTrue(statuses.contains(Status.STARTING));
    }
}
