package app.music;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.BasePlayerService;
import com.evvitro.loudplayer.playlist.PlaylistDao;
import com.evvitro.loudplayer.playlist.PlaylistManager;

import java.util.ArrayList;
import java.util.List;

public class BrowserTree {
    MusicQuery service;

    public a0.b_2.e_2 getRootNode() {
        return rootNode;
    }

    a0.b_2.e_2 rootNode;

    public BrowserTree(Handler handler, final MusicQuery service, PlaylistDao playlistDao, PlaylistManager playlistManager) {
        this.service = service;
        rootNode = new a0.b_2.e_2(new MediaId(MediaId.MediaType.ROOT).toString(),null);
    }

    public void loadChildren(String parentId, final a0.b_2.l_2 callback) {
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

    private void addShuffleRadio(a0.b_2.l_2 callback) {
        List<MediaBrowserCompat.MediaItem> shuffle = new ArrayList<>();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.i(service.getContext().getString(R.string.shuffle_radio));
        builder.e(resourceUri(R.drawable.radio));
        builder.f(new MediaId(MediaId.MediaType.RADIO).setShuffle(BasePlayerService.ShuffleMode.SHUFFLE_TRACKS).toString());
        MediaDescriptionCompat compat = builder.build();
        shuffle.add(new MediaBrowserCompat.MediaItem(compat, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        callback.f(shuffle);
    }

    private void addRootChildren(a0.b_2.l_2 callback) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();

        // Library
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.i(service.getContext().getString(R.string.app_name));
        builder.e(resourceUri(R.drawable.ic_music_note_black_24dp));
        builder.f(new MediaId(MediaId.MediaType.LIBRARY).toString());
        Bundle bundle = new Bundle();
        bundle.putLong("android.media.extra.BT_FOLDER_TYPE", 0L);
        builder.setExtras(bundle);
        MediaDescriptionCompat compat = builder.build();
        children.add(new MediaBrowserCompat.MediaItem(compat, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        callback.f(children);
    }

    Uri resourceUri(long r) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + service.getContext().getApplicationContext().getPackageName() + "/" + r);
    }
}
