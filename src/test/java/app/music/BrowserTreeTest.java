/*
 * Robolectric tests of the media browser tree a car sees, of a song lookup through MusicQuery, and
 * of MediaId text round trips. A small library is written under a temporary folder, and the host
 * starts the service. A MediaBrowserCompat then connects to it, and the simulated clock is
 * advanced so that callbacks run before the assertions.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.host.LoudPlayerHost;
import com.evvitro.loudplayer.host.TestMusic;
import com.evvitro.loudplayer.main.PlayerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The media browser a car connects to: root, library, shuffle radio. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTreeTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private LoudPlayerHost host;

    /**
     * Collects whatever children the subscription delivers within 100 ms of simulated time; if
     * nothing arrives in that time, it returns an empty list.
     */
    private List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        // Without advancing the host, the subscription callback would not run before the list is
        // returned.
        host.advance(100);
        return items;
    }

    @Test
    public void carBrowsesToTheShuffleRadioAndPlaysTheLibraryShuffled() throws Exception {
        TestMusic.library(dir.getRoot(), "Rock/Alpha/First/01 One", "Rock/Alpha/First/02 Two", "Jazz/Beta/Third/01 Four");
        host = new LoudPlayerHost();
        // The host must answer bind requests, or browser.connect cannot reach the service.
        host.answerBrowserBinds();
        MediaBrowserCompat browser = new MediaBrowserCompat(host.app, new ComponentName(host.app, PlayerService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Lets the asynchronous connection complete before isConnected is checked.
        host.advance(100);
        assertTrue(browser.isConnected());

        List<MediaBrowserCompat.MediaItem> root = children(browser, browser.getRoot());
        // The root holds a single browsable node, titled with the app_name string.
        assertEquals(1, root.size());
        assertTrue(root.get(0).isBrowsable());
        assertEquals(host.app.getString(R.string.app_name), root.get(0).getDescription().getTitle().toString());
        List<MediaBrowserCompat.MediaItem> library = children(browser, root.get(0).getMediaId());
        // That node holds a single playable item: the shuffle radio.
        assertEquals(1, library.size());
        assertTrue(library.get(0).isPlayable());
        assertEquals(host.app.getString(R.string.shuffle_radio), library.get(0).getDescription().getTitle().toString());

        MediaControllerCompat controller = new MediaControllerCompat(host.app, browser.getSessionToken());
        // Playing the radio's media id should queue the whole library in random mode and start
        // playing.
        controller.getTransportControls().playFromMediaId(library.get(0).getMediaId(), null);
        host.advance(1000);
        assertTrue(host.service.getPlayer().isRandomMode());
        // Three is the number of songs written to the library at the start of this test.
        assertEquals(3, host.service.getPlayer().getFilesCount());
        assertTrue(host.service.getPlayer().isPlaying());
    }

    @Test
    public void aSongReadFromTheLibraryKnowsItsArtist() throws Exception {
        TestMusic.library(dir.getRoot(), "Rock/Alpha/First/01 One", "Jazz/Beta/Third/01 Four");
        MusicQuery music = new MusicQuery(RuntimeEnvironment.getApplication());
        TrackInfo four = music.getSong(music.findSongId("Four", "Third", "Beta"));
        assertEquals("Beta", music.getArtistName(four.getArtistId()));
        assertEquals(-1, four.getDuration()); // the library's rows hold no duration
    }

    @Test
    public void playlistAndHistoryContentIdsKeepTheirTypeAsText() {
        // Each type is written with toString and parsed back, and it must come out as the same
        // type.
        for (MediaId.MediaType type : new MediaId.MediaType[] {MediaId.MediaType.PLAYLIST_CONTENT, MediaId.MediaType.HISTORY_CONTENT})
            assertEquals(type, new MediaId(new MediaId(type).toString()).getType());
    }
}
