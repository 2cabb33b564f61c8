/*
 * Stores playlists, playlist contents, a state history and song info in one SQLite database and
 * exposes them as a content provider. The nested contract maps each request uri to a match code.
 * From that code it derives a table name, a MIME type and, for item uris, an extra _id condition.
 * Every CRUD method gets its table from getTableName, and all but insert also take their where
 * clause from getSelection. Insert, update and delete call notifyChange on the request uri, and
 * query registers that uri on its cursor, so open cursors hear about writes.
 */
package com.evvitro.loudplayer.playlist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PlayListProvider extends ContentProvider {

    /**
     * Opened in onCreate and used by every CRUD method.
     */
    private SQLiteDatabase db;

    public PlayListProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = db.delete(PlayListContract.getTableName(uri), PlayListContract.getSelection(uri, selection), selectionArgs);
        // The resolver comes from the context, so notification is skipped when there is none.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return PlayListContract.getMimeType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row can't be added; a value above 0 is the new
        // row id.
        long rowId = db.insert(PlayListContract.getTableName(uri), "", values);

        if (rowId > 0) {
            // For example, inserting through playlistUri with new row id 12 returns that uri with
            // /12 appended, while listeners are told about the uri that was passed in.
            Uri _uri = ContentUris.withAppendedId(uri, rowId);
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return _uri;
        }

        // A failed insert is reported as an exception rather than a null uri.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        db = new PlaylistDbHelper(getContext()).getWritableDatabase();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = db.query(PlayListContract.getTableName(uri), projection, PlayListContract.getSelection(uri, selection), selectionArgs,
                null, null, sortOrder);

        if (getContext() != null) {
            // Ties the cursor to the request uri, so the notifyChange calls made by writes to that
            // uri mark it as changed.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowsUpdated = db.update(PlayListContract.getTableName(uri), values, PlayListContract.getSelection(uri, selection), selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Holds the shared uri constants and lookups. The static matcher gives odd codes to
     * whole-table uris and even codes to the same table with a trailing numeric id.
     */
    public static abstract class PlayListContract {
        public static final Uri playlistUri = Uri.parse("content://com.evvitro.loudplayer.playlist.PlayListProvider/playlist");
        public static final Uri playlistContentUri = Uri.parse("content://com.evvitro.loudplayer.playlist.PlayListProvider/playlist_content");
        public static final Uri stateHistoryUri = Uri.parse("content://com.evvitro.loudplayer.playlist.PlayListProvider/state_history");
        public static final Uri songInfoUri = Uri.parse("content://com.evvitro.loudplayer.playlist.PlayListProvider/song_info");
        static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

//  Register each uri pattern with its match code
        static {
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "playlist", 1);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "playlist/#", 2);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "playlist_content", 3);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "playlist_content/#", 4);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "state_history", 5);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "state_history/#", 6);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "song_info", 7);
            uriMatcher.addURI("com.evvitro.loudplayer.playlist.PlayListProvider", "song_info/#", 8);
        }

        /**
         * Returns a dir type for odd codes, an item type for even codes, and null for an uri the
         * matcher does not know.
         */
        public static String getMimeType(Uri uri) {
            switch (uriMatcher.match(uri)) {
                case 1:
                    return "vnd.android.cursor.dir/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.playlist";
                case 2:
                    return "vnd.android.cursor.item/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.playlist";
                case 3:
                    return "vnd.android.cursor.dir/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.playlist_content";
                case 4:
                    return "vnd.android.cursor.item/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.playlist_content";
                case 5:
                    return "vnd.android.cursor.dir/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.state_history";
                case 6:
                    return "vnd.android.cursor.item/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.state_history";
                case 7:
                    return "vnd.android.cursor.dir/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.song_info";
                case 8:
                    return "vnd.android.cursor.item/vnd.com.evvitro.loudplayer.playlist.PlayListProvider.song_info";
            }

            return null;
        }

        /**
         * Both codes of a pair name the same table; an unknown uri yields null.
         */
        public static String getTableName(Uri uri) {
            switch (uriMatcher.match(uri)) {
                case 1:
                case 2:
                    return "playlist";
                case 3:
                case 4:
                    return "playlist_content";
                case 5:
                case 6:
                    return "state_history";
                case 7:
                case 8:
                    return "song_info";
            }

            return null;
        }

        /** The selection, kept to the row whose id an item uri (the even codes) ends with. */
        public static String getSelection(Uri uri, String selection) {
            // NO_MATCH is -1, and -1 % 2 is -1 in Java, so an unknown uri keeps its selection
            // unchanged. For example, playlist/5 gives code 2, and a selection "name=?" becomes
            // "(name=?) AND (_id=5)".
            if (uriMatcher.match(uri) % 2 == 0)
                return DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri));
            return selection;
        }
    }
}
