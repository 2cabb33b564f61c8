/*
 * Holds one snapshot of player state (playlist, album, artist and song ids, query, song path and
 * names, playback position, loop range, speed, pitch, repeat and shuffle settings) and converts it
 * to and from two stores. toContentValues and readFromCursor map it to a database row whose
 * columns are the names from columnNames, while savePreferences and loadPreferences map a smaller
 * subset to SharedPreferences keys. equals and isEmpty look only at the ids, the query string and
 * the song path, so two states at different positions of the same track compare equal. The row id
 * is set only when a row is read or assigned from outside, and it is never written to preferences.
 */
package com.evvitro.loudplayer.playlist;

import app.artwork.AppLog;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.loudplayer.main.BasePlayerService;

import java.text.DateFormat;
import java.util.Calendar;

public class PlayerState {
    /**
     * Projection for history queries; each name must match a key written by toContentValues and a
     * column read by readFromCursor, which throws when a listed column is missing from the cursor.
     */
    public static String[] columnNames() {
        return new String[]{"_id", "random_mode", "album_id", "artist_id", "song_id", "current_song_id", "playlist_id", "query_string", "song_path", "song_name",
                "album_name", "artist_name", "cur_time", "random_seed", "start_loop", "end_loop", "history_date", "speed", "pitch", "repeat"};
    }

    /**
     * -1 marks an id as unset; isEmpty reports a state as empty only while every id is -1 and the
     * query and path are empty.
     */
    private long playlistId = -1;
    private long albumId = -1;
    private long artistId = -1;
    private long songId = -1;
    private float curTime = 0;
    private float startLoop = 0;
    private float endLoop = 0;
    private float speed = 0;
    private float pitch = 0;
    /**
     * Kept as the integer swig value of the native repeat mode rather than the enum itself, both
     * in rows and in preferences.
     */
    private int repeatMode = OptiPlayer.RepeatMode.REPEAT_ALL.swigValue();

    private long currentSongId = -1;
    private String historyDate;
    private BasePlayerService.ShuffleMode randomMode = BasePlayerService.ShuffleMode.OFF;
    /**
     * Defaults to 1, which loadPreferences also uses when the RandomSeed key is absent.
     */
    private long randomSeed = 1;


    private String queryString;
    private String songName;
    private String songPath;
    private String artistName;
    private String albumName;
    /**
     * Database row id; stays -1 until readFromCursor reads it or a caller sets it, and
     * toContentValues writes it only when it is positive.
     */
    private long rowId = -1;

    /**
     * Stamps the moment of creation in the default locale's medium date and short time style;
     * readFromCursor replaces it with the stored text, while loadPreferences leaves the new stamp
     * in place.
     */
    public PlayerState() {
        // Set history date
        DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        Calendar cal = Calendar.getInstance();
        historyDate = sdf.format(cal.getTime());
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public void setCurTime(float curTime) {
        this.curTime = curTime;
    }

    public void setEndLoop(float endLoop) {
        this.endLoop = endLoop;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setRandomMode(BasePlayerService.ShuffleMode randomMode) {
        this.randomMode = randomMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStartLoop(float startLoop) {
        this.startLoop = startLoop;
    }


    public long getAlbumId() {
        return albumId;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    public long getCurrentSongId() {
        return currentSongId;
    }

    public void setCurrentSongId(long currentSongId) {
        this.currentSongId = currentSongId;
    }

    public float getCurTime() {
        return curTime;
    }


    public long getRowId() {
        return rowId;
    }

    public float getEndLoop() {
        return endLoop;
    }

    public float getPitch() {
        return pitch;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getQueryString() {
        return queryString;
    }

    public BasePlayerService.ShuffleMode getRandomMode() {
        return randomMode;
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public long getSongId() {
        return songId;
    }

    public String getSongPath() {
        return songPath;
    }

    public float getSpeed() {
        return speed;
    }

    public float getStartLoop() {
        return startLoop;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PlayerState) {
            PlayerState other = (PlayerState) obj;
            // Only identity fields take part: position, loop range, speed, pitch, repeat, shuffle
            // mode, seed and display names are ignored, so a state whose only change is the
            // playback time still equals its predecessor.
            return playlistId == other.playlistId && albumId == other.albumId && artistId == other.artistId && songId == other.songId && currentSongId == other.currentSongId && AppLog.areEqual(queryString, other.queryString) && AppLog.areEqual(songPath, other.songPath);
        }
        // obj is not a PlayerState here, so Object's reference comparison returns false.
        return super.equals(obj);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Leaving _id out when rowId is not positive means a fresh row carries no id of its own
        // instead of -1.
        if (rowId > 0)
            values.put("_id", rowId);
        // Saved as text; readFromCursor parses it back with valueOf, so the stored text must match
        // a constant name.
        values.put("random_mode", randomMode.toString());
        values.put("album_id", albumId);
        values.put("artist_id", artistId);
        values.put("song_id", songId);
        values.put("current_song_id", currentSongId);
        values.put("playlist_id", playlistId);
        values.put("query_string", queryString);
        values.put("song_path", songPath);
        values.put("song_name", songName);
        values.put("album_name", albumName);
        values.put("artist_name", artistName);
        values.put("cur_time", curTime);
        values.put("random_seed", randomSeed);
        values.put("start_loop", startLoop);
        values.put("end_loop", endLoop);
        values.put("history_date", historyDate);
        values.put("speed", speed);
        values.put("pitch", pitch);
        values.put("repeat", repeatMode);
        return values;
    }

    public boolean isEmpty() {
        // True only when all five ids are -1 and both the query string and the song path count as
        // empty to AppLog.isEmpty; any single set value makes the state non-empty.
        return !(playlistId != -1 || albumId != -1 || artistId != -1 || songId != -1 || currentSongId != -1 || !AppLog.isEmpty(queryString) || !AppLog.isEmpty(songPath));
    }

    /**
     * Expects the cursor to sit on a row holding every column from columnNames;
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and the
     * random_mode text must name a ShuffleMode constant.
     */
    public void readFromCursor(Cursor c) {
        rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        randomMode = BasePlayerService.ShuffleMode.valueOf(c.getString(c.getColumnIndexOrThrow("random_mode")));
        albumId = c.getLong(c.getColumnIndexOrThrow("album_id"));
        artistId = c.getLong(c.getColumnIndexOrThrow("artist_id"));
        songId = c.getLong(c.getColumnIndexOrThrow("song_id"));
        currentSongId = c.getLong(c.getColumnIndexOrThrow("current_song_id"));
        playlistId = c.getLong(c.getColumnIndexOrThrow("playlist_id"));
        queryString = c.getString(c.getColumnIndexOrThrow("query_string"));
        songPath = c.getString(c.getColumnIndexOrThrow("song_path"));
        songName = c.getString(c.getColumnIndexOrThrow("song_name"));
        albumName = c.getString(c.getColumnIndexOrThrow("album_name"));
        artistName = c.getString(c.getColumnIndexOrThrow("artist_name"));
        curTime = c.getFloat(c.getColumnIndexOrThrow("cur_time"));
        randomSeed = c.getLong(c.getColumnIndexOrThrow("random_seed"));
        startLoop = c.getFloat(c.getColumnIndexOrThrow("start_loop"));
        endLoop = c.getFloat(c.getColumnIndexOrThrow("end_loop"));
        speed = c.getFloat(c.getColumnIndexOrThrow("speed"));
        historyDate = c.getString(c.getColumnIndexOrThrow("history_date"));
        pitch = c.getFloat(c.getColumnIndexOrThrow("pitch"));
        repeatMode = c.getInt(c.getColumnIndexOrThrow("repeat"));
    }

    /**
     * Song, album and artist names, the history date and the row id are not read here and keep
     * their current values.
     */
    public void loadPreferences(SharedPreferences settings) {
        playlistId = settings.getLong("PlayListID", -1);
        boolean randomEnabled = settings.getBoolean("Random", false);
        // A missing RandomMode defaults to KEEP, and KEEP, stored or defaulted, is resolved
        // through the boolean Random key: true gives SHUFFLE_TRACKS, false or absent gives OFF.
        randomMode = BasePlayerService.ShuffleMode.valueOf(settings.getString("RandomMode", "KEEP"));
        if (randomMode.equals(BasePlayerService.ShuffleMode.KEEP))
            randomMode = randomEnabled ? BasePlayerService.ShuffleMode.SHUFFLE_TRACKS : BasePlayerService.ShuffleMode.OFF;
        albumId = settings.getLong("AlbumID", -1);
        artistId = settings.getLong("ArtistID", -1);
        songId = settings.getLong("SongID", -1);
        currentSongId = settings.getLong("CurSongID",-1);
        queryString = settings.getString("QueryString", null);
        // The song path lives under the key SongName, the same key savePreferences writes it to.
        songPath = settings.getString("SongName", null);
        curTime = settings.getFloat("CurrentTime", 0);
        randomSeed = settings.getLong("RandomSeed", 1);
        startLoop = settings.getFloat("StartLoop", 0);
        endLoop = settings.getFloat("EndLoop", 0);
        pitch = settings.getFloat("Pitch", 0);
        speed = settings.getFloat("Speed", 0);
        repeatMode = settings.getInt("Repeat", OptiPlayer.RepeatMode.REPEAT_ALL.swigValue());
    }

    /**
     * Writes into the caller's editor without committing or applying it. The Random boolean that
     * loadPreferences reads is not written; RandomMode is written as text, so later loads use it
     * directly unless it is KEEP.
     */
    public void savePreferences(SharedPreferences.Editor e) {
        e.putLong("PlayListID", playlistId);
        e.putString("RandomMode", randomMode.toString());
        e.putLong("AlbumID", albumId);
        e.putLong("ArtistID", artistId);
        e.putLong("SongID", songId);
        e.putLong("CurSongID",currentSongId);
        e.putString("QueryString", queryString);
        e.putString("SongName", songPath);
        e.putFloat("CurrentTime", curTime);
        e.putLong("RandomSeed", randomSeed);
        e.putFloat("StartLoop", startLoop);
        e.putFloat("EndLoop", endLoop);
        e.putFloat("Speed", speed);
        e.putFloat("Pitch", pitch);
        e.putInt("Repeat", repeatMode);
    }


}
