package com.evvitro.loudplayer.main;

import android.database.Cursor;
import android.provider.MediaStore;

import androidx.loader.content.Loader;

import com.evvitro.loudplayer.playlist.Playlist;
import com.evvitro.loudplayer.playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

import app.artwork.AppLog;

/**
 * The player service: library queries played as tracks or album by album.
 */
public class PlayerService extends BasePlayerService {

    /** The default theme style. */
    public static int getDefaultTheme() {
        return R.style.AppTheme;
    }

    @Override
    public void playAllTracks(ShuffleMode shuffleMode) {
        playSearch(null, shuffleMode);
    }

    /** Plays the tracks whose title matches the filter, all tracks when it is null. */
    @Override
    public void playTrackQuery(String filter, ShuffleMode shuffleMode, boolean clear) {
        playSearch(filter, shuffleMode);
    }

    /** Plays the albums of the tracks matching the title filter, or of the genre dirId when not -1, album by album. */
    @Override
    public void playAlbumQuery(long genreId, long dirId, String filter, final ShuffleMode shuffleMode) {
        AppLog.log("Playing album query " + filter + " genre=" + dirId + " random=" + shuffleMode);
        // A genre id other than -1 wins, and the title filter is then not applied.
        if (dirId != -1)
            mediaStore.setGenreIdFilter(dirId);
        else
            mediaStore.setTitleFilter(filter);

        Loader<Cursor> query = mediaStore.buildQuery();
        query.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                // Unregistered at once so one query is played only once.
                loader.unregisterListener(this);
                if (cursor == null)
                    return;

                final List<Long> albumIds = new ArrayList<>();
                // Collects each album once, in the order of its first track in the cursor.
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long albumId = cursor.getLong(columnIndex);
                    if (!albumIds.contains(albumId))
                        albumIds.add(albumId);
                    cursor.moveToNext();
                }
                // Reset only after all rows are read; the cursor is not used after this.
                loader.reset();
                // The albums are queued on the service thread, not in this callback.
                runOnServiceThread(() -> playAlbums(albumIds, shuffleMode));
            }
        });
        // Without storage permission loading never starts, the listener never runs and nothing is
        // played.
        if (hasStoragePermission())
            query.startLoading();
    }

    /** Puts one ALBUM item per album in a new current playlist and plays it. */
    private void playAlbums(List<Long> albumIds, ShuffleMode shuffleMode) {
        Playlist playlist = getCurrentPlaylist(true, false);
        for (long albumId : albumIds)
            playlistDao.addContent(playlist, new PlaylistItem(PlaylistItem.ItemType.ALBUM, albumId));
        playPlaylist(playlist.getId(), -1, shuffleMode, false);
    }

    /** The played states are kept in the history. */
    @Override
    public boolean isBuffering() {
        return true;
    }

    @Override
    protected void onControlsChanged() {
        player.scheduleRestart();
    }
}
