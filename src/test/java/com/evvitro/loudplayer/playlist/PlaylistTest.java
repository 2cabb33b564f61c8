package com.evvitro.loudplayer.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.music.MusicQuery;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MUSIC = "com.evvitro.loudplayer.music.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Ids in scan order: Sun 1, Moon 2, Star 3 (albums Red 1, Gold 2; artists Ann 1, Bob 2). */
    private LoudPlayerHost library() throws Exception {
        TestMusic.library(folder.getRoot(), "Rock/Ann/Red/01 Sun", "Rock/Ann/Red/02 Moon", "Rock/Bob/Gold/01 Star");
        return new LoudPlayerHost();
    }

    /**
     * Type 2 plays a song, 1 an album and 4 a playlist, as the tests below use them.
     */
    private static Intent playMusic(int type, long item) {
        return new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TYPE", type).putExtra(MUSIC + "MUSIC_ITEM_ID", item);
    }

    private static void playSong(LoudPlayerHost host, long id) {
        host.start(playMusic(2, id));
        // One simulated second lets the track open.
        host.advance(1000);
    }

    /** The ids of the library tracks the player has in its queue. */
    private static List<Long> queue(LoudPlayerHost host) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < host.service.getPlayer().getFilesCount(); i++)
            ids.add(Long.valueOf(Uri.parse(host.service.getPlayer().getFilePath(i)).getLastPathSegment()));
        return ids;
    }

    private static int count(LoudPlayerHost host, Uri table, String selection) {
        try (Cursor c = host.app.getContentResolver().query(table, null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** A column of a playlist's items as saved, in their order. */
    private static List<String> saved(LoudPlayerHost host, long playlistId, String column) {
        List<String> names = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(PlayListProvider.PlayListContract.playlistContentUri,
                new String[] {column}, "playlist_id=?", new String[] {String.valueOf(playlistId)}, "rank")) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void likeAndDislikeAddToAndRemoveFromTheDefaultPlaylist() throws Exception {
        LoudPlayerHost host = library();
        MediaControllerCompat controller = new MediaControllerCompat(host.app, host.service.getSessionToken());
        PlaylistDao playlists = new PlaylistDao(host.app, new MusicQuery(host.app));

        playSong(host, 3);
        // A heart rating on the session adds the playing song to a playlist named Favorites; the
        // 100 ms advance lets the service handle it.
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(true));
        host.advance(100);
        long favorites = playlists.findPlaylistIdByName("Favorites");
        assertEquals(List.of("Star"), saved(host, favorites, "name"));

        playSong(host, 1);
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(true));
        host.advance(100);
        // Items are kept in the order they were liked.
        assertEquals(List.of("Star", "Sun"), saved(host, favorites, "name"));

        // Star also goes into Mix, to show that disliking touches Favorites only.
        Playlist mix = new Playlist("Mix");
        playlists.savePlaylist(mix);
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 3));
        playSong(host, 3);
        controller.getTransportControls().setRating(RatingCompat.newHeartRating(false));
        host.advance(100);
        assertEquals(List.of("Sun"), saved(host, favorites, "name"));
        assertEquals(List.of("3"), saved(host, mix.getId(), "content_id")); // another playlist keeps its Star
    }

    @Test
    public void aVoiceSearchForAPlaylistPlaysThePlaylistOfThatName() throws Exception {
        LoudPlayerHost host = library();
        PlaylistDao playlists = new PlaylistDao(host.app, new MusicQuery(host.app));
        Playlist mix = new Playlist("Mix");
        playlists.savePlaylist(mix);
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 3));
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 2));

        // Both the query and the playlist extra differ in case from "Mix", and the playlist is
        // still found.
        host.start(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "mix")
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)
                .putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST, "MIX"));
        host.advance(1000);
        assertTrue(host.service.getPlayer().isPlaying());
        // The queue follows the playlist's order, 3 then 2, not library order.
        assertEquals(List.of(3L, 2L), queue(host));
    }

    @Test
    public void atMostThirtyCurrentPlaylistsAreKept() throws Exception {
        LoudPlayerHost host = library();
        // 33 play requests, each saving a current playlist named '----'; only the 30 newest may
        // remain.
        for (int i = 0; i < 33; i++)
            host.start(playMusic(2, 1 + i % 3));
        // The 10 s bound makes the test fail rather than hang if the count never drops.
        long deadline = System.currentTimeMillis() + 10000; // the excess is removed on threads of their own
        while (count(host, PlayListProvider.PlayListContract.playlistUri, null) > 30 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertEquals(30, count(host, PlayListProvider.PlayListContract.playlistUri, "name='----'"));
        // The three oldest rows, ids 1 to 3, are the ones removed.
        assertEquals(0, count(host, PlayListProvider.PlayListContract.playlistUri, "_id<=3"));
    }

    @Test
    public void playlistItemsWhoseTracksAreGoneAreRelinkedByTheirKeysOrMarkedErr() throws Exception {
        TestMusic.library(folder.newFolder("before"), "Pop/Eve/White/01 Snow", "Rock/Ann/Red/01 Sun",
                "Rock/Bob/Gold/01 Star", "Rock/Bob/Gold/02 Moon"); // Snow 1, Sun 2, Star 3, Moon 4; White 1, Red 2; Eve 1
        LoudPlayerHost host = new LoudPlayerHost();
        PlaylistDao playlists = new PlaylistDao(host.app, new MusicQuery(host.app));
        Playlist mix = new Playlist("Mix");
        playlists.savePlaylist(mix);
        // These ids belong to this scan; after the next scan, the same numbers point at other
        // tracks.
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.ARTIST, 1));
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.ALBUM, 2));
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 3));
        playlists.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 4));

        // the library is scanned again: new ids, and Moon is gone
        TestMusic.library(folder.newFolder("after"), "Jazz/Cal/Blue/01 Night", "Pop/Eve/White/01 Snow",
                "Rock/Ann/Red/01 Sun", "Rock/Bob/Gold/01 Star"); // Night 1, Snow 2, Sun 3, Star 4; White 2, Red 3; Eve 2
        // Playing the playlist relinks its items by their keys before queueing them.
        host.start(playMusic(4, mix.getId()));
        host.advance(1000);

        assertEquals(List.of(2L, 3L, 4L), queue(host).subList(0, 3)); // Eve: Snow, Red: Sun, Star
        List<String> names = new ArrayList<>();
        for (PlaylistItem item : playlists.getPlaylist(mix.getId()).getSongs())
            names.add(item.getName());
        // Moon has no match in the new library, so its item stays in the list with its name
        // prefixed "ERR ".
        assertEquals(List.of("Eve", "Red", "Star", "ERR Moon"), names);
        assertEquals(List.of("2", "3", "4", "4"), saved(host, mix.getId(), "content_id")); // the new links are saved
    }

    /** The song names of the saved states, oldest first, and their row ids. */
    private static List<String> history(LoudPlayerHost host, List<Long> ids) {
        // Ordered by _id, which follows the order the states were saved.
        List<String> names = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(PlayListProvider.PlayListContract.stateHistoryUri,
                new String[] {"_id", "song_name"}, null, null, "_id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void playedStatesAreSavedAndPlayAgainFromTheHistoryUntilItIsCleared() throws Exception {
        LoudPlayerHost host = library();
        playSong(host, 3);
        host.start(playMusic(1, 1).putExtra(MUSIC + "MUSIC_SONG_ID", 2L)); // album Red from Moon
        host.advance(1000);
        List<Long> ids = new ArrayList<>();
        // Each play adds one state.
        assertEquals(List.of("Star", "Moon"), history(host, ids));

        // The second row's id replays album Red at Moon: queue [1, 2] with track 2 current.
        host.start(new Intent(MUSIC + "ACTION_PLAY_HISTORY").putExtra(MUSIC + "MUSIC_ITEM_ID", ids.get(1)));
        host.advance(1000);
        assertEquals(List.of(1L, 2L), queue(host));
        assertEquals("content://media/external/audio/media/2", host.service.getPlayer().getCurrentFilePath());

        playSong(host, 3);
        LoudPlayerHost restarted = new LoudPlayerHost(); // the app starts again: -1 plays the last state saved
        restarted.start(new Intent(MUSIC + "ACTION_PLAY_HISTORY").putExtra(MUSIC + "MUSIC_ITEM_ID", -1L));
        restarted.advance(1000);
        // The last state saved was Star played alone.
        assertEquals(List.of(3L), queue(restarted));
        assertTrue(restarted.service.getPlayer().isPlaying());

        restarted.start(new Intent(MUSIC + "ACTION_HISTORY_CLEAR"));
        // Checked with no advance: the clear has taken effect by the time start returns.
        assertEquals(0, count(restarted, PlayListProvider.PlayListContract.stateHistoryUri, null));
    }

    @Test
    public void theHistoryKeepsTheLatestStates() throws Exception {
        LoudPlayerHost host = library();
        StateHistoryStore history = new StateHistoryStore(host.app);
        // 210 states with song ids 1 to 210.
        for (int i = 1; i <= 210; i++) {
            PlayerState state = new PlayerState();
            state.setCurrentSongId(i);
            history.setCurrent(state);
        }
        // each new state trims the rows more than 200 before the newest, then is added: 202 stay
        assertEquals(202, count(host, PlayListProvider.PlayListContract.stateHistoryUri, null));
        // 210 − 202 = 8, so the states for songs 1 to 8 are the ones trimmed.
        assertEquals(0, count(host, PlayListProvider.PlayListContract.stateHistoryUri, "current_song_id<=8"));
    }

    @Test
    public void aStateLikeTheLastIsSavedAnewAfterTheHistoryIsCleared() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StateHistoryStore history = new StateHistoryStore(RuntimeEnvironment.getApplication());
        PlayerState state = new PlayerState();
        state.setCurrentSongId(2);
        history.setCurrent(state);
        // Clearing also forgets the last state, so an equal state is not skipped as a repeat.
        history.clearHistory();

        PlayerState again = new PlayerState();
        again.setCurrentSongId(2);
        history.setCurrent(again);
        try (Cursor c = resolver.query(PlayListProvider.PlayListContract.stateHistoryUri, null, null, null, null)) {
            // The equal state is saved again as the only row.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void anItemUriUpdatesReturnsAndDeletesOnlyItsOwnRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = PlayListProvider.PlayListContract.playlistUri;
        ContentValues values = new ContentValues();
        values.put("name", "Mix");
        // The returned URI carries the new row's id; the update, query and delete below go through
        // it.
        Uri mix = resolver.insert(table, values);
        values.put("name", "Jazz");
        resolver.insert(table, values);

        values.put("name", "Rock");
        assertEquals(1, resolver.update(mix, values, null, null));
        try (Cursor c = resolver.query(mix, new String[] {"name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Rock", c.getString(0));
            assertEquals(1, c.getCount());
        }
        assertEquals(1, resolver.delete(mix, null, null));
        try (Cursor c = resolver.query(table, new String[] {"name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Jazz", c.getString(0));
            // Jazz, inserted through the table URI, is untouched.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void databasesOfVersionOneAndTwoAreUpgradedToTheTablesOfVersionFive() {
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("PlayList"); // version 1: playlists only
        SQLiteDatabase old = app.openOrCreateDatabase("PlayList", 0, null);
        old.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL);");
        old.setVersion(1);
        old.close();
        // Opening through the helper upgrades from version 1. A query naming every column throws
        // if the upgrade left a table or column out.
        SQLiteDatabase db = new PlaylistDbHelper(app).getWritableDatabase();
        db.query("state_history", PlayerState.columnNames(), null, null, null, null, null).close();
        db.query("song_info", new String[] {"name", "signature", "max_rms"}, null, null, null, null, null).close();
        db.close();

        app.deleteDatabase("PlayList"); // version 2: a history with no current song, and shuffle a boolean
        old = app.openOrCreateDatabase("PlayList", 0, null);
        // The version-2 history is the current table without current_song_id, and with an integer
        // random column in place of random_mode.
        old.execSQL(new PlaylistDbHelper(app).createStateHistorySql
                .replace("current_song_id INTEGER,", "").replace("random_mode STRING", "random INTEGER"));
        // One row with shuffle on, to check that the upgrade converts its values.
        old.execSQL("INSERT INTO state_history (random, song_name) VALUES (1, 'Sun');");
        old.setVersion(2);
        old.close();
        db = new PlaylistDbHelper(app).getWritableDatabase();
        try (Cursor c = db.query("state_history", PlayerState.columnNames(), null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The upgrade fills -1 where there was no current song and turns random = 1 into
            // "SHUFFLE_TRACKS".
            assertEquals(-1, c.getLong(c.getColumnIndexOrThrow("current_song_id")));
            assertEquals("SHUFFLE_TRACKS", c.getString(c.getColumnIndexOrThrow("random_mode")));
        }
        db.query("song_info", new String[] {"name", "signature", "max_rms"}, null, null, null, null, null).close();
        db.close();
    }

    @Test
    public void removingTheLastSongOfAPlaylistSaysItWasRemoved() {
        // No host is needed; this checks the Playlist object alone.
        Playlist mix = new Playlist("Mix");
        PlaylistItem sun = new PlaylistItem(PlaylistItem.ItemType.SONG, 1);
        sun.setNameAndKeys("Sun");
        PlaylistItem moon = new PlaylistItem(PlaylistItem.ItemType.SONG, 2);
        moon.setNameAndKeys("Moon");
        mix.addSong(sun);
        mix.addSong(moon);

        // Moon is the last item, and removeSong still reports it removed.
        assertTrue(mix.removeSong(moon));
        assertEquals(List.of(sun), mix.getSongs());
    }
}
