/*
 * Builds the browse tree that a MediaBrowserServiceCompat shows to clients. The root's only child
 * is a browsable library folder, and that folder's only child is a playable shuffle-radio item.
 * Each node's id is written with MediaId.toString. loadChildren reads the parent id back with the
 * MediaId parser and sends the child list for ROOT or LIBRARY.
 */
package app.music;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.BasePlayerService;
import com.evvitro.loudplayer.playlist.PlaylistDao;
import com.evvitro.loudplayer.playlist.StateHistoryStore;

import java.util.ArrayList;
import java.util.List;

public class BrowserTree {
    /**
     * Supplies the Context used here for string resources and for the package name in icon URIs.
     */
    MusicQuery musicQuery;

    public MediaBrowserServiceCompat.BrowserRoot getRootNode() {
        return rootNode;
    }

    MediaBrowserServiceCompat.BrowserRoot rootNode;

    /**
     * The root id is built from a type-only MediaId, whose id is -1, so it reads "root:-1". That
     * parses back to ROOT in loadChildren.
     */
    public BrowserTree(Handler handler, final MusicQuery musicQuery, PlaylistDao playlistDao, StateHistoryStore historyStore) {
        this.musicQuery = musicQuery;
        rootNode = new MediaBrowserServiceCompat.BrowserRoot(new MediaId(MediaId.MediaType.ROOT).toString(),null);
    }

    /**
     * Example: "root:-1" parses to ROOT and gets the one library folder. Its id "lib:-1" parses to
     * LIBRARY and gets the shuffle-radio item.
     */
    public void loadChildren(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback) {
        MediaId parent = new MediaId(parentId);

        switch (parent.getType()) {
            case ROOT: {
                addRootChildren(callback);
                return;
            }
            case LIBRARY: {
                addShuffleRadio(callback);
                return;
            }
        }
    }

    /**
     * Sends a one-item list. The item is playable, not browsable, and its id is the RADIO prefix
     * with id -1 and an "rnd=" option carrying SHUFFLE_TRACKS.
     */
    private void addShuffleRadio(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback) {
        List<MediaBrowserCompat.MediaItem> shuffle = new ArrayList<>();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(musicQuery.getContext().getString(R.string.shuffle_radio));
        builder.setIconUri(resourceUri(R.drawable.radio));
        // The shuffle mode rides in the id string so that the MediaId parser can restore it with
        // ShuffleMode.valueOf.
        builder.setMediaId(new MediaId(MediaId.MediaType.RADIO).setShuffle(BasePlayerService.ShuffleMode.SHUFFLE_TRACKS).toString());
        MediaDescriptionCompat compat = builder.build();
        shuffle.add(new MediaBrowserCompat.MediaItem(compat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        callback.sendResult(shuffle);
    }

    private void addRootChildren(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> callback) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();

        // Library
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(musicQuery.getContext().getString(R.string.app_name));
        builder.setIconUri(resourceUri(R.drawable.ic_music_note_black_24dp));
        builder.setMediaId(new MediaId(MediaId.MediaType.LIBRARY).toString());
        // The extra key is the Bluetooth folder-type extra. It marks this folder as mixed content
        // for clients that browse over Bluetooth.
        Bundle bundle = new Bundle();
        bundle.putLong("android.media.extra.BT_FOLDER_TYPE", MediaDescriptionCompat.BT_FOLDER_TYPE_MIXED);
        builder.setExtras(bundle);
        MediaDescriptionCompat compat = builder.build();
        // FLAG_BROWSABLE lets clients open this item. Opening it calls loadChildren with the
        // library id.
        children.add(new MediaBrowserCompat.MediaItem(compat, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        callback.sendResult(children);
    }

    Uri resourceUri(long resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + musicQuery.getContext().getApplicationContext().getPackageName() + "/" + resId);
    }
}
