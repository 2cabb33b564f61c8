/*
 * Creates the SQLite database "PlayList" at schema version 5, with tables for playlists, playlist
 * items, playback state history and per-song info holding a signature and a maximum RMS value.
 * onCreate builds all four tables at once. onUpgrade brings older schemas forward step by step,
 * starting from the installed version.
 */
package com.evvitro.loudplayer.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDbHelper extends SQLiteOpenHelper {

    final String createPlaylistSql =
            " CREATE TABLE playlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL );";

    /**
     * Each row belongs to one playlist through playlist_id and is ordered within it by rank.
     */
    final String createPlaylistContentSql =
            " CREATE TABLE playlist_content (_id INTEGER PRIMARY KEY, playlist_id INTEGER NOT NULL," +
                    " content_id INTEGER NOT NULL, rank INTEGER NOT NULL, type STRING NOT NULL," +
                    "name STRING NOT NULL,description STRING,key1 STRING,key2 STRING,key3 STRING," +
                    " FOREIGN KEY(playlist_id) REFERENCES playlist(_id));";

    final String createStateHistorySql =
            " CREATE TABLE state_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id" +
                    " INTEGER,random_mode STRING,album_id INTEGER,artist_id INTEGER,song_id INTEGER," +
                    "current_song_id INTEGER,query_string TEXT,song_path TEXT,song_name TEXT,album_name TEXT," +
                    "artist_name TEXT,cur_time REAL,random_seed INTEGER,start_loop REAL,end_loop REAL,speed" +
                    " REAL,pitch REAL,history_date TEXT,repeat INTEGER);";

    final String createSongInfoSql =
                    "CREATE TABLE song_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, signature TEXT," +
                                    " max_rms REAL);";

    public PlaylistDbHelper(Context context) {
        // Raising this version requires a matching case in onUpgrade for the version being left.
        super(context, "PlayList", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createPlaylistSql);
        sqLiteDatabase.execSQL(createPlaylistContentSql);
        sqLiteDatabase.execSQL(createStateHistorySql);
        sqLiteDatabase.execSQL(createSongInfoSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cases 2 through 4 fall through, so every later step runs as well: from version 2,
        // current_song_id and random_mode are added and song_info is created; from version 4, only
        // song_info is created.
        switch (oldVersion) {
            case 1: // the table is created with the columns of the later steps
                sqLiteDatabase.execSQL(createStateHistorySql);
                sqLiteDatabase.execSQL(createSongInfoSql);
                break;
            case 2: // each later step runs too
                sqLiteDatabase.execSQL("ALTER TABLE state_history ADD COLUMN current_song_id INTEGER;");
                // Existing rows get -1 so they carry a defined value in the new column.
                sqLiteDatabase.execSQL("UPDATE state_history SET current_song_id=-1;");
            case 3: // Introducing states instead of boolean
                sqLiteDatabase.execSQL("ALTER TABLE state_history ADD COLUMN random_mode STRING");
                sqLiteDatabase.execSQL("UPDATE state_history SET random_mode='SHUFFLE_TRACKS' WHERE random=1");
                sqLiteDatabase.execSQL("UPDATE state_history SET random_mode='OFF' WHERE random!=1");
            case 4: // Introducing RMS table
                sqLiteDatabase.execSQL(createSongInfoSql);
                break;

            // Any other starting version leaves the schema unchanged.
            default:
                break;
        }
    }
}
