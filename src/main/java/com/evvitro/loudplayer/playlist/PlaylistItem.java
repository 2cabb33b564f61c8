/*
 * Describes one playlist entry, which is an artist, album or song, and moves it between library
 * objects, database rows and ContentValues using the columns listed by getColumns. The
 * constructors taking a TrackInfo or AlbumInfo set the type and content id, then fill the name,
 * description and up to three keys. readFromCursor and toContentValues carry the same fields in
 * and out of the database. Equality depends on the type plus the three keys, while compareTo
 * orders by rank alone.
 */
package com.evvitro.loudplayer.playlist;

import app.artwork.AppLog;

import android.content.ContentValues;
import android.database.Cursor;

import app.music.AlbumInfo;
import app.music.TrackInfo;

public class PlaylistItem implements Comparable, Cloneable {
    /**
     * -1 until the item is read from the database or given a row id; toContentValues writes _id
     * only when it is above 0.
     */
    private long id;
    private ItemType type;
    private String name;
    private String description;
    private long playlistId;
    /**
     * Library id of the referenced artist, album or song. It is -1 by default, and a SONG with -2
     * here is what isUnresolvedSong reports as unresolved.
     */
    private long contentId;
    private int rank;
    /**
     * The keys identify the entry for equals. A song stores title, artist and album, a stream
     * stores only its media uri in key1, an album stores album and artist, and setNameAndKeys
     * stores just the name.
     */
    private String key1;
    private String key2;
    private String key3;

    public PlaylistItem(){
        type = ItemType.SONG;
        playlistId = -1;
        contentId = -1;
        id = -1;
        rank = 0;
    }

    private void setType(ItemType type){
        this.type = type;
    }

    public enum ItemType{ARTIST, ALBUM, SONG}

    public static String[] getColumns(){
        return new String[]{"_id", "name", "description", "playlist_id", "type", "rank",
                "content_id", "key1", "key2", "key3"};
    }

    public void fillFromSong(TrackInfo track){
        this.setName(track.getTitle());
        this.setDescription(track.getArtist() + " (" + track.getAlbum() + ")");
        // A stream leaves key2 and key3 as they were, so two stream items compare equal when their
        // type and uri match.
        if (track.isStream()){
            this.setKey1(track.getMediaUri());
        } else {
            this.setKey1(track.getTitle());
            this.setKey2(track.getArtist());
            this.setKey3(track.getAlbum());
        }
    }

    @Override
    public PlaylistItem clone() {
        // The id and playlist id are not copied, so the clone starts at -1 for both and can be
        // stored as a new row of another playlist.
        PlaylistItem result = new PlaylistItem();
        result.type = type;
        result.name = name;
        result.description = description;
        result.contentId = contentId;
        result.rank = rank;
        result.key1 = key1;
        result.key2 = key2;
        result.key3 = key3;
        return result;
    }

    public int compareByRank(PlaylistItem other){
        // Compares ranks directly; for example, ranks 2 and 5 give -1, so sorting a list of items
        // orders it by position.
        if (this.getRank() == other.getRank()){
            return 0;
        }
        if (this.getRank() < other.getRank()){
            return -1;
        }
        return 1;
    }

    @Override
    public int compareTo(Object object) {
        // The cast throws ClassCastException for any object that is not a PlaylistItem.
        return this.compareByRank((PlaylistItem) object);
    }

    public long getContentId() {
        return contentId;
    }

    public String getUnresolvedSongUri(){
        if (isUnresolvedSong()){
            // For an unresolved song, key1 holds its uri; every other item returns null.
            return getKey1();
        }
        return null;
    }

    public boolean equals(Object object){
        if (object instanceof PlaylistItem){
            PlaylistItem other = (PlaylistItem) object;
            // Name, description, id, rank and playlist id play no part here, so the same song
            // placed at two positions counts as equal.
            return
                    AppLog.areEqual(other.getType(), this.getType()) &&
                    AppLog.areEqual(other.getKey1(), this.getKey1()) &&
                    AppLog.areEqual(other.getKey2(), this.getKey2()) &&
                    AppLog.areEqual(other.getKey3(), this.getKey3());
        } else {
            return super.equals(object);
        }
    }

    public long getId() {
        return id;
    }

    public String getKey1() {
        return key1;
    }

    public String getKey2() {
        return key2;
    }

    public String getKey3() {
        return key3;
    }

    public String getName() {
        return name;
    }

    public int getRank(){
        return rank;
    }

    public ItemType getType(){
        return type;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        if (id > 0) {
            values.put("_id", id);
        }
        values.put("content_id", contentId);
        values.put("name", name);
        values.put("description", description);
        values.put("playlist_id", playlistId);
        // The enum name is stored as text and read back with valueOf, which throws on any name
        // that is no longer a constant of ItemType.
        values.put("type", type.toString());
        values.put("rank", rank);
        values.put("key1", key1);
        values.put("key2", key2);
        values.put("key3", key3);

        return values;
    }

    public boolean isUnresolvedSong() {
        return type == ItemType.SONG && contentId == -2L;
    }

    public void readFromCursor(Cursor cursor){
        // getColumnIndexOrThrow fails as soon as the cursor lacks one of the columns from
        // getColumns.
        setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        setPlaylistId(cursor.getLong(cursor.getColumnIndexOrThrow("playlist_id")));
        setType(ItemType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type"))));
        setRank(cursor.getInt(cursor.getColumnIndexOrThrow("rank")));
        this.setContentId(cursor.getLong(cursor.getColumnIndexOrThrow("content_id")));
        this.setKey1(cursor.getString(cursor.getColumnIndexOrThrow("key1")));
        this.setKey2(cursor.getString(cursor.getColumnIndexOrThrow("key2")));
        this.setKey3(cursor.getString(cursor.getColumnIndexOrThrow("key3")));
    }

    public void fillFromAlbum(AlbumInfo album) {
        this.setName(album.getAlbum());
        this.setDescription(album.getArtist());
        this.setKey1(album.getAlbum());
        this.setKey2(album.getArtist());
    }

    public void setNameAndKeys(String name) {
        this.setName(name);
        this.setKey1(name);
    }

    public void setContentId(long contentId){
        this.contentId = contentId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String toString(){
        return this.getName();
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setRank(int rank){
        this.rank = rank;
    }

    public PlaylistItem(ItemType type, long contentId){
        this();
        this.type = type;
        this.contentId = contentId;
    }

    public PlaylistItem(TrackInfo track){
        this(ItemType.SONG, track.getId());
        this.fillFromSong(track);
    }

    public PlaylistItem(AlbumInfo album){
        this(ItemType.ALBUM, album.getAlbumId());
        this.fillFromAlbum(album);
    }

}
