/*
 * Keeps playlists and their items in a content provider and holds a small static in-memory cache
 * of loaded playlists, keyed by id. Loading a playlist reads its name, then its items in rank
 * order. Each item is relinked to current media-library ids, and items that cannot be relinked are
 * prefixed with an error label. "Current" playlists are rows named "----", and each creation trims
 * the oldest ones on a background thread. The default playlist id is static and persisted in
 * SharedPreferences; it is read once, by the first instance, and preloaded in the background.
 * Edits call BackupManager.dataChanged, and deletions also send a local REMOVE_PLAYLIST broadcast.
 */
package com.evvitro.loudplayer.playlist;

import app.artwork.AppLog;
import app.music.AlbumInfo;
import app.music.MusicQuery;
import app.music.TrackInfo;

import com.evvitro.loudplayer.R;

import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.backup.BackupManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {
    private final Context context;
    private final MusicQuery musicLibrary;
    /**
     * Upper bound on how many "----" current playlists are kept; removeExcessCurrentPlaylists
     * deletes the oldest rows beyond it.
     */
    private final int maxPlaylists = 30;
    /**
     * Static and shared by all instances: -2 means the preference has not been read yet, and -1
     * means no default is chosen.
     */
    private static long defaultPlaylistId = -2L;
    /**
     * Stays -1 until createCurrentPlaylist stores a saved id; isCurrentPlaylist ignores
     * non-positive ids, so -1 never matches.
     */
    private static long currentPlaylistId = -1L;
    /**
     * Static cache shared by every instance; cachePlaylist evicts once it holds more than five
     * entries, and getCached refreshes an entry's sequence on each hit.
     */
    static LongSparseArray<Playlist> playlistCache = new LongSparseArray<>();

    public PlaylistDao(Context context, MusicQuery musicLibrary) {
        this.context = context;
        this.musicLibrary = musicLibrary;
        // Only the first instance reads the preference and starts the preload, because afterwards
        // the field is no longer -2.
        if (defaultPlaylistId == -2L){
            SharedPreferences settings = context.getSharedPreferences("PlayListDAOState", 0);
            defaultPlaylistId = settings.getLong("DefaultPlayListID", -1L);
            refreshDefaultPlaylistAsync();
        }
    }

    /**
     * A positive id means the row exists and is updated by _id; otherwise the item is inserted and
     * takes its id from the returned URI. Any exception is only logged, so a failed insert leaves
     * the id unchanged. Callers saving many items pass notifyBackup false and send one backup
     * notice at the end.
     */
    private synchronized void saveContent(PlaylistItem pli, boolean notifyBackup){
        try {
            if (pli.getId() > 0) {
                Uri uri = PlayListProvider.PlayListContract.playlistContentUri;
                String whereClause = "_id=?";
                String[] whereArgs = new String[]{String.valueOf(pli.getId())};
                context.getContentResolver().update(uri, pli.toContentValues(), whereClause, whereArgs);
            } else {
                Uri resultUri = context.getContentResolver().insert(PlayListProvider.PlayListContract.playlistContentUri, pli.toContentValues());
                if (resultUri != null) {
                    pli.setId(ContentUris.parseId(resultUri));
                }
            }
            if (notifyBackup) {
                notifyBackupChanged();
            }
        } catch (Exception e){
            AppLog.log(e.getMessage());
        }
    }

    /**
     * Find a new id if content id no longer valid. Returns true if link is valid
     * Assigns the new content id
     */
    private boolean tryLinkContent(PlaylistItem pli){
        switch (pli.getType()) {
            // Artists are first checked by stored id plus key1; if that fails they are looked up
            // by key1 alone, with -1 meaning not found.
            case ARTIST :
                if (musicLibrary.artistExists(pli.getContentId(), pli.getKey1()))
                    return true;
                long newArtistId = musicLibrary.findArtistId(pli.getKey1());
                if (newArtistId != -1L) {
                    pli.setContentId(newArtistId);
                    saveContent(pli, true);
                    return true;
                }
                break;
            case SONG:
                if (musicLibrary.songExists(pli.getContentId(), pli.getKey1()))
                    return true;
                // The song lookup takes the keys in the order key1, key3, key2.
                long newSongId = musicLibrary.findSongId(pli.getKey1(), pli.getKey3(), pli.getKey2());
                // A successful relink is written back at once, so the next load finds the new id
                // directly.
                if (newSongId != -1L) {
                    pli.setContentId(newSongId);
                    saveContent(pli, true);
                    return true;
                }
                break;
            case ALBUM:
                if (musicLibrary.albumExists(pli.getContentId(), pli.getKey1()))
                    return true;
                long newAlbumId = musicLibrary.findAlbumId(pli.getKey1(), pli.getKey2());
                if (newAlbumId != -1L) {
                    pli.setContentId(newAlbumId);
                    saveContent(pli, true);
                    return true;
                }
                break;
            // Types other than ARTIST, SONG and ALBUM are never linked.
            default :
                return false;
        }
        return false;
    }

    /**
     * Ids come back ordered by ascending _id, so the loop deletes from the front of the list. For
     * example, with 33 "----" rows and a cap of 30, the three lowest ids are removed, each through
     * deletePlaylist, which also evicts and broadcasts.
     */
    private void removeExcessCurrentPlaylists(){
        String[] allProjection = {"_id"};
        // current playlists are all stored under the name "----"
        String[] selectionArgs = new String[]{"----"};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.playlistUri, allProjection, "name=?", selectionArgs, "_id ASC");
        if (cursor != null) {
            ArrayList<Integer> ids = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                cursor.moveToNext();
            }
            cursor.close();
            int cursize = ids.size();
            int startIndex = 0;
            while (cursize > maxPlaylists) {
                Integer oldestId = ids.get(startIndex);
                cursize--;
                startIndex++;
                deletePlaylist(oldestId);
                AppLog.log("Removing current playlist " + oldestId);
            }
        }
    }

    /**
     * Items are read ordered by rank and each is added to pl. An item that fails tryLinkContent is
     * still kept, with its name prefixed by the ERR string, so it stays visible to the user.
     */
    private void loadContents(Playlist pl){
        String[] allProjection = PlaylistItem.getColumns();
        String[] selectionArgs = new String[]{String.valueOf(pl.getId())};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.playlistContentUri, allProjection, "playlist_id=?", selectionArgs, "rank");
        if (cursor == null) {
            return;
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlaylistItem pli = new PlaylistItem();
            pli.readFromCursor(cursor);
            if (!tryLinkContent(pli))
                pli.setName(context.getString(R.string.ERR) + " " + pli.getName());
            pl.addSong(pli);
            cursor.moveToNext();
        }
        cursor.close();
    }


    /**
     * Assigning a new sequence on each hit is what lets cachePlaylist evict the least recently
     * used entry.
     */
    private synchronized Playlist getCached(long id){
        Playlist pl = playlistCache.get(id);
        if (pl != null)
            pl.assignSequence();
        return pl;
    }


    /**
     * Returns the id of the alphabetically first playlist that is not a "----" current playlist,
     * or -1 when there is none or the query fails.
     */
    private long findFirstPlaylistId(){
        String[] allProjection = {"_id"};
        String[] selectionArgs = new String[]{"----"};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.playlistUri, allProjection, "name!=?", selectionArgs, "name");
        if (cursor == null) {
            return -1;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1;
        } else {
            long plId = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
            return plId;
        }
    }

    public static boolean isCurrentPlaylist(long playlistId){
        return playlistId > 0L && playlistId == currentPlaylistId;
    }

    /**
     * Negative ids return null. A cache hit is returned as is. Otherwise the name is queried, and
     * null is returned if no row matches. Only when contentLoad is true are the items read and the
     * playlist cached; without it, the caller gets an empty, uncached playlist.
     */
    private synchronized Playlist loadPlaylist(long playlistId, boolean contentLoad, boolean doCache){
        if (playlistId < 0L) {
            return null;
        }
        Playlist pl = getCached(playlistId);
        if (pl != null) {
            return pl;
        }
        String[] allProjection = new String[]{"name"};
        String[] selectionArgs = new String[]{String.valueOf(playlistId)};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.playlistUri, allProjection, "_id=?", selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        pl = new Playlist(playlistId, cursor.getString(  cursor.getColumnIndexOrThrow("name")));
        cursor.close();
        if (contentLoad) {
            loadContents(pl);
            cachePlaylist(pl);
        }
        return pl;
    }

    /**
     * When more than five playlists are cached, the entry with the lowest sequence that is neither
     * current nor default is removed. The search starts from the global sequence counter as its
     * upper bound. If no entry qualifies, ind stays 0 and the entry at index 0 is removed.
     */
    private synchronized void cachePlaylist(Playlist pl){
        if (pl == null)
            return;
        // Example: with six entries at sequences 4, 9, 2, 7, 5, 8, where the entry at 2 is the
        // default, the entry at 4 (index 0) is evicted before pl is added.
        if (playlistCache.size() > 5){
            int minSeq = Playlist.getSequenceCounter();
            int ind = 0;
            for (int i = 0; i < playlistCache.size();i++){
                Playlist cached = playlistCache.valueAt(i);
                if (cached.getSequence() < minSeq && cached.getId() != currentPlaylistId && cached.getId() != defaultPlaylistId){
                    ind = i;
                    minSeq = cached.getSequence();
                }
            }
            playlistCache.removeAt(ind);
        }
        pl.assignSequence();
        playlistCache.put(pl.getId(), pl);
    }

    private synchronized void evictPlaylist(long id){
        playlistCache.remove(id);
    }

    /**
     * Only saved items (id > 0) are deleted from storage; the in-memory playlist is not touched.
     * Returns true when the provider reports at least one deleted row.
     */
    public boolean deleteContent(PlaylistItem pli){
        boolean deleted = false;
        if (pli.getId() > 0){
            String[] selectionArgs = new String[]{String.valueOf(pli.getId())};
            if (context.getContentResolver().delete(PlayListProvider.PlayListContract.playlistContentUri, "_id=?", selectionArgs) > 0){
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * Explode specified artists into their albums and albums into their songs
     */
    public synchronized boolean explodeContents(Playlist playlist, List contents){
        // Rebuilds the item list in its original order. Each selected ARTIST is replaced by one
        // album item per album of that artist name, and each selected ALBUM by one song item per
        // track. Items not in contents are copied unchanged.
        ArrayList<PlaylistItem> plItems = new ArrayList<>();
        boolean exploded = false;
        for (PlaylistItem item : playlist.getSongs()){
            if ((item.getType().equals(PlaylistItem.ItemType.ARTIST) || item.getType().equals(PlaylistItem.ItemType.ALBUM)) && contents.contains(item)) {
                if (item.getType().equals(PlaylistItem.ItemType.ARTIST)) {
                    for (AlbumInfo albmInfo : musicLibrary.getAlbumsByArtist(item.getName())) {
                        plItems.add(new PlaylistItem(albmInfo));
                    }
                } else if (item.getType().equals(PlaylistItem.ItemType.ALBUM)) {
                    for (TrackInfo tInfo : musicLibrary.getSongsByAlbumId(item.getContentId())) {
                        plItems.add(new PlaylistItem(tInfo));
                    }
                }
                exploded = true;
            } else {
                plItems.add(item);
            }
        }
        // The playlist is only replaced in memory; persisting the new items is up to the caller.
        if (exploded)
            playlist.setSongs(plItems);
        return exploded;
    }

    public void notifyBackupChanged(){
        (new BackupManager(context)).dataChanged();
    }


    /**
     * Each item is saved without its own backup notice, followed by a single notice for the whole
     * batch.
     */
    public void saveContents(Playlist pl){
        for (PlaylistItem pli : pl.getSongs()) {
            saveContent(pli, false);
        }
        notifyBackupChanged();
    }

    public synchronized void savePlaylist(Playlist pl){
        // An existing playlist only has its own row updated. A new one is inserted, and only after
        // it receives an id are its items saved.
        if (pl.getId() > 0) {
            Uri uri = PlayListProvider.PlayListContract.playlistUri;
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(pl.getId())};
            context.getContentResolver().update(uri, pl.toContentValues(), whereClause, whereArgs);
        }
        else {
            Uri resultUri = context.getContentResolver().insert(PlayListProvider.PlayListContract.playlistUri, pl.toContentValues());
            if (resultUri != null) {
                pl.setId(ContentUris.parseId(resultUri));
                saveContents(pl);
            }
        }
        notifyBackupChanged();
    }

    /**
     * Every call starts a fresh current playlist and makes it current before adding pli.
     */
    public synchronized long addToNewCurrentPlaylist(PlaylistItem pli) {
        Playlist pl = createCurrentPlaylist();
        addContent(pl, pli);
        return pl.getId();
    }

    /**
     * The id is written with apply, which returns before the write reaches storage. Observers of
     * the playlist URI are then notified and the new default is preloaded.
     */
    public void setDefaultPlaylistId(long defaultPlaylistId) {
        this.defaultPlaylistId = defaultPlaylistId;
        SharedPreferences settings = context.getSharedPreferences("PlayListDAOState", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("DefaultPlayListID", defaultPlaylistId);
        editor.apply();

        context.getContentResolver().notifyChange(PlayListProvider.PlayListContract.playlistUri, null);
        refreshDefaultPlaylistAsync();
    }

    public synchronized boolean addContent(Playlist pl, PlaylistItem pli){
        // Name and keys are filled from the library before adding, so the stored row carries what
        // tryLinkContent needs later for relinking.
        fillContentInfo(pli);
        // The item is saved only when pl.addSong reports it was added.
        if (pl.addSong(pli)) {
            saveContent(pli, true);
            return true;
        }
        return false;
    }

    public synchronized boolean addSong(Playlist pl, TrackInfo song){
        // The item is built straight from the TrackInfo, so no fillContentInfo lookup is needed.
        PlaylistItem pli = new PlaylistItem(song);
        if (pl.addSong(pli)) {
            saveContent(pli, true);
            return true;
        }
        return false;
    }

    public synchronized Playlist copyPlaylist(Playlist plIn){
        // Placeholders are returned as they are. Otherwise the copy becomes the new current
        // playlist, and each cloned item is saved under it, with one backup notice at the end.
        if (plIn.isPlaceholder()) return plIn;
        Playlist plOut = createCurrentPlaylist();
        for (PlaylistItem pli : plIn.getSongs()) {
            PlaylistItem plic = pli.clone();
            plOut.addSong(plic);
            saveContent(plic, false);
        }
        notifyBackupChanged();
        return plOut;
    }

    /**
     * Item types other than ARTIST, SONG and ALBUM are left unchanged.
     */
    public void fillContentInfo(PlaylistItem playlistItem){
        switch (playlistItem.getType()) {
            case ARTIST:
                playlistItem.setNameAndKeys(musicLibrary.getArtistName(playlistItem.getContentId()));
                break;
            case SONG:
                playlistItem.fillFromSong( musicLibrary.getSong(playlistItem.getContentId()));
                break;
            case ALBUM:
                playlistItem.fillFromAlbum( musicLibrary.getAlbum(playlistItem.getContentId()));
        }
    }

    /**
     * Matches the name case-insensitively and returns the first matching id, or -1 for a null
     * name, no match or a failed query.
     */
    public long findPlaylistIdByName(String playlistName){
        long result = -1;
        if (playlistName == null)
            return result;
        String[] allProjection = {"_id"};
        String[] selectionArgs = new String[]{playlistName};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.playlistUri, allProjection, "name=? COLLATE NOCASE", selectionArgs, null);
        if (cursor == null) {
            return -1;
        }
        if (!cursor.moveToFirst()) {
            result = -1;
        } else {
            result = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return result;
    }

    /**
     * A SONG item with an unresolved URI uses that path directly; otherwise the URI comes from the
     * library by content id. Artists and albums expand to their songs, and any other type yields
     * an empty list.
     */
    public List getContentSongs(PlaylistItem pli){
        switch (pli.getType()){
            case ARTIST:
                return musicLibrary.getSongsByArtistId(pli.getContentId());
            case SONG:
                String path = pli.getUnresolvedSongUri();
                if (path != null)
                    return AppLog.toSongList(path);
                return AppLog.toSongList(musicLibrary.getSongUriString(pli.getContentId()));
            case ALBUM:
                return musicLibrary.getSongsForAlbum(pli.getContentId());
        }
        return new ArrayList();
    }

    public synchronized Playlist getDefaultPlaylist(){
        // If no default is set, the alphabetically first named playlist is adopted. If that id is
        // still -1 or points to a deleted row, getPlaylist returns null and a new playlist with
        // the localized default name is saved and made the default.
        if (defaultPlaylistId == -1L){
            defaultPlaylistId = findFirstPlaylistId();
        }
        Playlist pl = null;
        pl = getPlaylist(defaultPlaylistId);
        if (pl == null){
            pl = new Playlist(context.getString(R.string.default_playlist));
            savePlaylist(pl);
            setDefaultPlaylistId(pl.getId());
        }
        cachePlaylist(pl);
        return pl;
    }

    /**
     * The playlist is saved before currentPlaylistId is set, so the recorded id is the real row
     * id. Trimming runs on its own thread so the caller does not wait on the query and deletes.
     */
    public synchronized Playlist createCurrentPlaylist(){
        Playlist pl = new Playlist("----");
        savePlaylist(pl);
        currentPlaylistId = pl.getId();
        AppLog.log("Creating current playlist " + currentPlaylistId);
        cachePlaylist(pl);
        new Thread(){
            public void run() {
                removeExcessCurrentPlaylists();
            }
        }.start();
        return pl;
    }

    /**
     * Flattens every item into its songs, keeping item order; for example, an album item with 10
     * tracks followed by one song item gives 11 entries.
     */
    public synchronized List getPlaylistSongs(Playlist pl){
        List songs = new ArrayList<>();
        List songPart;
        for (PlaylistItem pli : pl.getSongs()) {
            songPart = getContentSongs(pli);
            if (!songPart.isEmpty()) {
                songs.addAll(songPart);
            }
        }
        return songs;
    }

    public synchronized void refreshDefaultPlaylistAsync(){
        // Nothing is preloaded while no default is set; cachePlaylist ignores the null returned
        // for a missing row.
        if (defaultPlaylistId < 0L)
            return;
        new Thread(){
            public void run() {
                Playlist pl = getPlaylist(defaultPlaylistId);
                cachePlaylist(pl);
            }
        }.start();
    }

    /**
     * Always reads the items and caches the result.
     */
    public Playlist getPlaylist(long id){
        return loadPlaylist(id, true, true);
    }

    /**
     * Returns true if at least one item row was actually deleted.
     */
    public boolean deleteContents(List<PlaylistItem> contents){
        boolean changed = false;
        for (PlaylistItem pli : contents) {
            if (deleteContent(pli))
                changed = true;
        }
        return changed;
    }

    public void deletePlaylist(long playlistId){
        String whereClause = "playlist_id=?";
        String[] whereArgs = new String[]{String.valueOf(playlistId)};
        // Item rows are deleted before the playlist row they reference through playlist_id; the
        // same whereArgs then serve the _id match.
        context.getContentResolver().delete(PlayListProvider.PlayListContract.playlistContentUri, whereClause, whereArgs);

        context.getContentResolver().delete(PlayListProvider.PlayListContract.playlistUri, "_id=?", whereArgs);
        // When the deleted playlist was the default, the alphabetically first remaining one takes
        // its place, or -1 if none remain.
        if (playlistId == defaultPlaylistId){
            setDefaultPlaylistId(findFirstPlaylistId());
        }
        evictPlaylist(playlistId);

        notifyBackupChanged();
        Intent intent = new Intent("com.evvitro.loudplayer.music.REMOVE_PLAYLIST");
        intent.putExtra("PLAYLIST_ID", playlistId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * An item without a saved id is looked up in pl by content id and type, so a copy built from
     * library data can still remove the stored item. It is deleted from storage even if pl did not
     * contain it, and the remaining items are saved again only when the list changed.
     */
    public synchronized void removeContent(Playlist pl, PlaylistItem pli){
        if (pli == null)
            return;
        if (pli.getId() <= 0){
            pli = pl.findSong(pli.getContentId(), pli.getType());
        }
        if (pli == null)
            return;
        boolean changed = pl.removeSong(pli);
        deleteContent(pli);
        if (changed) {
            saveContents(pl);
        }
    }
}
