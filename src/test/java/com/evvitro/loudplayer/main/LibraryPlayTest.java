/*
 * Drives the music service through its intents, media session and player screen, using libraries
 * of generated WAV tracks in a temporary folder. It then checks the queue, the current track and
 * the modes the player ends up with. Most tests build the six-track library, hand intents to a
 * LoudPlayerHost and advance its clock before reading the AudioPlayer. The play helper reduces the
 * queue to MediaStore ids taken from each content URI, so expectations read as lists of ids. The
 * relaunch helper ends one host with ACTION_TERMINATE and starts another, so what autostart plays
 * comes only from state the service kept between them.
 */
package com.evvitro.loudplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitro.acsp.OptiPlayer.RepeatMode;
import com.evvitro.loudplayer.host.FolderDocumentsProvider;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;
import com.evvitro.loudplayer.playlist.Playlist;
import com.evvitro.loudplayer.playlist.PlaylistItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import app.playback.session.AudioPlayer;

@RunWith(RobolectricTestRunner.class)
public class LibraryPlayTest {
    /**
     * Prefix shared by the service's intent actions and extra keys; every action and extra name in
     * these tests is built from it.
     */
    private static final String MUSIC = "com.evvitro.loudplayer.music.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two genres, three artists, four albums; ids in scan order: Night 1, Day 2, Sunset 3, Sun 4, Moon 5, Star 6. */
    private LoudPlayerHost library() throws Exception {
        // Each path becomes genre, artist and album folders holding a 10 s WAV named by the last
        // part. The song ids in the javadoc follow the order of these six files, and artist and
        // album ids are numbered the same way, so Ann is artist 2, Blue is album 1 and Red is
        // album 3.
        TestMusic.library(folder.getRoot(), "Jazz/Cal/Blue/01 Night", "Jazz/Cal/Blue/02 Day",
                "Rock/Ann/Green/01 Sunset", "Rock/Ann/Red/01 Sun", "Rock/Ann/Red/02 Moon", "Rock/Bob/Gold/01 Star");
        return new LoudPlayerHost();
    }

    /**
     * Builds a PLAY_MUSIC intent from a type code and an item id; the assertions below record the
     * queue each combination gives.
     */
    private static Intent playMusic(int type, long item) {
        return new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TYPE", type).putExtra(MUSIC + "MUSIC_ITEM_ID", item);
    }

    /** Hands the intent to the service and returns the queue it then plays. */
    private static List<Long> play(LoudPlayerHost host, Intent intent) {
        // Advancing 1 s of host time lets the service build the queue and start. The assertion
        // makes a caller fail here rather than on an empty or stale queue.
        host.start(intent);
        host.advance(1000);
        assertTrue(host.service.getPlayer().isPlaying());
        List<Long> ids = new ArrayList<>();
        for (String path : queue(host.service.getPlayer()))
            ids.add(Long.valueOf(Uri.parse(path).getLastPathSegment()));
        return ids;
    }

    /**
     * Reads the queue in the player's own order, so callers compare order unless they wrap the
     * result in a set.
     */
    private static List<String> queue(AudioPlayer player) {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < player.getFilesCount(); i++)
            files.add(player.getFilePath(i));
        return files;
    }

    private static String song(long id) {
        return "content://media/external/audio/media/" + id;
    }

    @Test
    public void autostartWithNothingSavedShufflesTheWholeLibrary() throws Exception {
        // A separate four-track library; launching with no intent and nothing saved must start a
        // shuffle over all of it.
        TestMusic.library(folder.getRoot(), "Pop/Ann/One/01 Sun", "Pop/Ann/One/02 Moon",
                "Rock/Bob/Two/01 Star", "Rock/Bob/Two/02 Rain");
        LoudPlayerHost host = new LoudPlayerHost();
        host.launch(null);
        host.advance(1000);

        AudioPlayer player = host.service.getPlayer();
        assertTrue(player.isPlaying());
        assertTrue(player.isRandomMode());
        // Compared as sets because shuffle order is random; only the membership is fixed.
        assertEquals(new HashSet<>(List.of(song(1), song(2), song(3), song(4))), new HashSet<>(queue(player)));
    }

    @Test
    public void playMusicPlaysASongAnAlbumFromASongAnArtistOrAllOfThem() throws Exception {
        LoudPlayerHost host = library();
        // Type 2 with item 6 queues just Star. Each play call on the same host replaces the queue
        // left by the one before.
        assertEquals(List.of(6L), play(host, playMusic(2, 6)));
        // Item -2 queues the whole library, with the Rock tracks 3 to 6 ahead of the Jazz tracks 1
        // and 2 rather than in id order. Types 1 and 0 give the same list for -2 below.
        assertEquals(List.of(3L, 4L, 5L, 6L, 1L, 2L), play(host, playMusic(2, -2)));
        // Type 1 with item 3 queues album Red (Sun 4, Moon 5). MUSIC_SONG_ID picks where playback
        // starts, so the next line expects Moon, not the album's first track.
        assertEquals(List.of(4L, 5L), play(host, playMusic(1, 3).putExtra(MUSIC + "MUSIC_SONG_ID", 5L)));
        assertEquals(song(5), host.service.getPlayer().getCurrentFilePath());
        assertEquals(List.of(3L, 4L, 5L, 6L, 1L, 2L), play(host, playMusic(1, -2)));
        // Type 0 with item 2 queues artist Ann across both of her albums: Sunset from Green, then
        // Sun and Moon from Red.
        assertEquals(List.of(3L, 4L, 5L), play(host, playMusic(0, 2)));
        assertEquals(List.of(3L, 4L, 5L, 6L, 1L, 2L), play(host, playMusic(0, -2)));
    }

    @Test
    public void playMusicPlaysAPlaylistAndSearches() throws Exception {
        LoudPlayerHost host = library();
        Playlist mix = new Playlist("Mix");
        host.service.playlistDao.savePlaylist(mix);
        // The playlist mixes an album item (Blue: Night and Day) with a single song (Star), and
        // the queue expands them in the order they were added.
        host.service.playlistDao.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.ALBUM, 1));
        host.service.playlistDao.addContent(mix, new PlaylistItem(PlaylistItem.ItemType.SONG, 6));
        assertEquals(List.of(1L, 2L, 6L), play(host, playMusic(4, mix.getId())));

        // The search string "sun" matches the titles Sunset (3) and Sun (4); no artist, album or
        // genre name contains it.
        Intent search = playMusic(5, -1).putExtra(MUSIC + "MUSIC_SEARCH_STRING", "sun");
        // The same intent is reused, and each putExtra overwrites MUSIC_SUBTYPE in place. Subtype
        // 1 adds Moon, which shares album Red with Sun, while subtypes 0 and -1 queue only the two
        // matches.
        assertEquals(List.of(3L, 4L, 5L), play(host, search.putExtra(MUSIC + "MUSIC_SUBTYPE", 1)));
        assertEquals(List.of(3L, 4L), play(host, search.putExtra(MUSIC + "MUSIC_SUBTYPE", 0)));
        assertEquals(List.of(3L, 4L), play(host, search.putExtra(MUSIC + "MUSIC_SUBTYPE", -1)));
        // A fresh intent with no search string and item 1 queues album Blue, Night and Day.
        assertEquals(List.of(1L, 2L), play(host, playMusic(5, 1)));
    }

    @Test
    public void shuffleTracksShufflesTracksAndShuffleAlbumsKeepsEachAlbumWhole() throws Exception {
        LoudPlayerHost host = library();
        AudioPlayer player = host.service.getPlayer();
        // One intent is reused, and its MUSIC_RANDOM extra is overwritten before the second play
        // call.
        Intent all = playMusic(2, -2);
        List<Long> tracks = play(host, all.putExtra(MUSIC + "MUSIC_RANDOM", BasePlayerService.ShuffleMode.SHUFFLE_TRACKS));
        assertTrue(player.isRandomMode());
        assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L), new HashSet<>(tracks));

        List<Long> albums = play(host, all.putExtra(MUSIC + "MUSIC_RANDOM", BasePlayerService.ShuffleMode.SHUFFLE_ALBUMS));
        // Album shuffle leaves the player's random mode off, so the shuffle shows only in the
        // queue order. There, each album's tracks must stay side by side and in track order. Green
        // and Gold hold one track each, so only Blue and Red are checked.
        assertFalse(player.isRandomMode());
        assertEquals(Set.of(1L, 2L, 3L, 4L, 5L, 6L), new HashSet<>(albums));
        assertEquals(albums.indexOf(1L) + 1, albums.indexOf(2L)); // Blue: Night, Day
        assertEquals(albums.indexOf(4L) + 1, albums.indexOf(5L)); // Red: Sun, Moon
    }

    @Test
    public void timerCountsDownAndStopsTheMusicAtZeroAndZeroCancelsIt() throws Exception {
        LoudPlayerHost host = library();
        PlayerActivity activity = host.launch(null).get();
        TextView remaining = activity.findViewById(R.id.timeRemaining);
        AudioPlayer player = host.service.getPlayer();
        host.advance(1000);
        assertTrue(player.isPlaying());

        // A PLAY_MUSIC intent carrying only MUSIC_TIMER, in seconds, sets the stop timer without
        // changing the queue, and the label shows 00:03 at once.
        host.start(new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TIMER", 3L));
        assertEquals("Stops in 00:03", remaining.getText().toString());
        host.advance(2000);
        assertEquals("Stops in 00:01", remaining.getText().toString());
        assertTrue(player.isPlaying());
        // 1.5 s more makes 3.5 s in all, past the 3 s timer: playback stops and the label is
        // hidden.
        host.advance(1500);
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, remaining.getVisibility());

        // A new timer after the stop also starts the music again, as the next checks show.
        host.start(new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TIMER", 5L));
        host.advance(500);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, remaining.getVisibility());
        // A timer of 0 cancels the running one. The label hides at once, and 6 s later, past the 5
        // s that were set, the music still plays.
        host.start(new Intent(MUSIC + "PLAY_MUSIC").putExtra(MUSIC + "MUSIC_TIMER", 0L));
        assertEquals(View.GONE, remaining.getVisibility());
        host.advance(6000);
        assertTrue(player.isPlaying());
    }

    @Test
    public void viewingAFolderPlaysItsAudioFilesInNameOrderAndALibrarySongItsAlbum() throws Exception {
        LoudPlayerHost host = library();
        File picked = folder.newFolder("picked");
        // Files are written out of name order beside a text file, so the assertions show the queue
        // is sorted by name and holds only audio files.
        TestMusic.wav(new File(picked, "02 Beta.wav"), 10, 0.5);
        TestMusic.wav(new File(picked, "01 Alpha.wav"), 10, 0.5);
        TestMusic.wav(new File(picked, "10 Gamma.wav"), 10, 0.5);
        Files.writeString(new File(picked, "notes.txt").toPath(), "not music");
        Uri tree = FolderDocumentsProvider.install(picked);
        AudioPlayer player = host.service.getPlayer();

        host.start(new Intent(Intent.ACTION_VIEW, tree));
        host.advance(1000);
        assertTrue(player.isPlaying());
        List<String> files = new ArrayList<>();
        // The expected entries are document URIs under the tree with ids "root/" plus the file
        // name, in the order 01, 02, 10.
        for (String name : List.of("01 Alpha.wav", "02 Beta.wav", "10 Gamma.wav"))
            files.add(DocumentsContract.buildDocumentUriUsingTree(tree, "root/" + name).toString());
        assertEquals(files, queue(player));
        assertEquals(files.get(0), player.getCurrentFilePath());

        // Viewing a MediaStore song URI queues that song's album, Red, and starts at Moon.
        assertEquals(List.of(4L, 5L), play(host, new Intent(Intent.ACTION_VIEW, Uri.parse(song(5)))));
        assertEquals(song(5), player.getCurrentFilePath());
    }

    private static int artPixel(ListView list, int row) {
        // The cast assumes the row's art is a BitmapDrawable; any other drawable throws here.
        ImageView art = list.getChildAt(row).findViewById(R.id.trackArt);
        return ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The rows that show the current-track mark. */
    private static List<Integer> markedRows(ListView list) {
        List<Integer> rows = new ArrayList<>();
        // getChildAt counts laid-out rows, so a row number matches the queue position only while
        // the list is scrolled to the top, as it is for this three-row queue.
        for (int row = 0; row < list.getChildCount(); row++)
            if (list.getChildAt(row).findViewById(R.id.currentTrack).getVisibility() == View.VISIBLE)
                rows.add(row);
        return rows;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the album art is decoded and greyed for real
    public void queueListShowsTheQueueWithItsArtAndATapOpensATrack() throws Exception {
        LoudPlayerHost host = library();
        // An 8x8 pure red PNG saved as cover.png in album Red's folder gives that album art with a
        // known pixel value.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) red.setRGB(x, y, 0xFF0000);
        ImageIO.write(red, "png", new File(folder.getRoot(), "Rock/Ann/Red/cover.png"));
        PlayerActivity activity = host.launch(playMusic(0, 2)).get(); // artist Ann: Sunset (Green), Sun, Moon (Red)
        activity.setControlsVisible(false); // a swipe up hides the controls over the queue
        host.advance(3000);
        ListView list = activity.findViewById(R.id.queueList);

        // Artist Ann's queue has three rows: Sunset, Sun, Moon.
        assertEquals(3, list.getChildCount());
        assertEquals(List.of("Sun", "Ann", "Red"), List.of(text(list, 1, R.id.trackTitle),
                text(list, 1, R.id.trackArtist), text(list, 1, R.id.trackAlbum)));
        // Only row 0 is marked because playback starts at the first track, Sunset.
        assertEquals(List.of(0), markedRows(list));
        assertEquals(BasePlayerService.defaultCover.getPixel(0, 0), artPixel(list, 0)); // Green has no art
        // Row 2 is Moon from album Red, whose cover shows unchanged as opaque red.
        assertEquals(0xFFFF0000, artPixel(list, 2));

        // Turning on grey_cover must redraw the rows within 3 s. The red cover then has equal red,
        // green and blue, and a non-zero level shows it was greyed rather than blanked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("grey_cover", true).apply();
        host.advance(3000);
        int grey = artPixel(list, 2);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.red(grey), Color.blue(grey));
        assertTrue(Color.red(grey) > 0);

        // Tapping row 1 plays Sun, id 4.
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.advance(1000);
        assertEquals(song(4), host.service.getPlayer().getCurrentFilePath());
        assertTrue(host.service.getPlayer().isPlaying());
        assertEquals(List.of(1), markedRows(list)); // the mark follows the song that plays
        // A skip sent through the service's media session moves to Moon, and the list moves the
        // mark although the change did not come from the list.
        new MediaControllerCompat(host.app, host.service.getSessionToken()).getTransportControls().skipToNext();
        host.advance(1000);
        assertEquals(song(5), host.service.getPlayer().getCurrentFilePath());
        assertEquals(List.of(2), markedRows(list));
    }

    @Test
    public void deletingFilesRemovesThemFromTheLibraryAndTheQueueAndReportsWhatCannotBe() throws Exception {
        LoudPlayerHost host = library();
        assertEquals(List.of(3L, 4L, 5L), play(host, playMusic(0, 2)));

        // Song 4 is a library track and song 99 matches no row. Deleting removes 4's file,
        // MediaStore row and queue entry, and keeps 3 and 5 in order.
        host.start(new Intent(MUSIC + "ACTION_DELETE_FILES")
                .putStringArrayListExtra("URI_LIST", new ArrayList<>(List.of(song(4), song(99)))));
        host.advance(500);
        assertEquals(List.of(song(3), song(5)), queue(host.service.getPlayer()));
        assertFalse(new File(folder.getRoot(), "Rock/Ann/Red/01 Sun.wav").exists());
        try (Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_id=4", null, null)) {
            assertEquals(0, c.getCount());
        }
        // The success toast was shown, but the error for song 99 is the latest, so it came after
        // it.
        assertTrue(ShadowToast.showedToast("Deleted"));
        assertEquals("Unknown problem", ShadowToast.getTextOfLatestToast()); // song 99 is no track
    }

    /** Closes the app as ACTION_TERMINATE does, then launches it again in a new process. */
    private static LoudPlayerHost relaunch(LoudPlayerHost host) {
        // The new host launches with no intent, so it can play only what the old service kept, and
        // 1 s lets autostart begin.
        host.start(new Intent(MUSIC + "ACTION_TERMINATE"));
        LoudPlayerHost next = new LoudPlayerHost();
        next.launch(null);
        next.advance(1000);
        return next;
    }

    @Test
    public void autostartResumesTheSavedAlbumAtItsSongAndWhenThatSongIsGonePlaysTheSongsLeft() throws Exception {
        LoudPlayerHost host = library();
        host.launch(playMusic(1, 3).putExtra(MUSIC + "MUSIC_SONG_ID", 5L)); // album Red from Moon
        host.advance(1000);
        // Repeat is set through its intent using the engine's swig value, and tempo is set
        // directly on the player; the 500 ms runs pending work before termination.
        host.start(new Intent(MUSIC + "ACTION_SET_REPEAT").putExtra(MUSIC + "MUSIC_REPEAT", RepeatMode.REPEAT_ONE.swigValue()));
        host.service.getPlayer().setTimeStretch(10); // tempo +10 %
        host.advance(500);
        host = relaunch(host);
        AudioPlayer player = host.service.getPlayer();
        assertTrue(player.isPlaying());
        // After relaunch, the queue, the current song, random mode off, repeat one and the +10 %
        // tempo all come back.
        assertEquals(List.of(song(4), song(5)), queue(player));
        assertEquals(song(5), player.getCurrentFilePath());
        assertFalse(player.isRandomMode());
        assertEquals(RepeatMode.REPEAT_ONE, player.getRepeatMode());
        assertEquals(10, player.getTimeStretch(), 0.01);

        host.start(new Intent(MUSIC + "TOGGLE_PLAY_MUSIC"));
        // Moon is removed through the content resolver, not through the service's delete action,
        // so the service learns of it only when it starts again.
        host.app.getContentResolver().delete(Uri.parse(song(5)), null, null); // another app deletes Moon
        host = relaunch(host);
        assertTrue(host.service.getPlayer().isPlaying());
        // With the saved song gone, autostart falls back to a shuffle of the five songs left and
        // warns with start_shuffle_warn.
        assertEquals(Set.of(song(1), song(2), song(3), song(4), song(6)), new HashSet<>(queue(host.service.getPlayer())));
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.start_shuffle_warn)));
    }
}
