/*
 * Answers search-suggestion queries from the device's audio library. The last path segment of the
 * request uri is lowercased and, once it has at least two characters, turned into a MediaStore
 * key. That key is matched as a substring against artist, album and music-title keys, in that
 * order. The matches go into one in-memory MatrixCursor with a row id, display text and intent
 * data per row, and a name that an earlier query already added is skipped. The write methods and
 * getType do nothing.
 */
package com.evvitro.loudplayer.music;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class SuggestionProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String partialName = uri.getLastPathSegment().toLowerCase();
        // Column layout the search framework reads: a row id, the text shown, and the data put on
        // the intent when the row is picked.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA };
        MatrixCursor c = new MatrixCursor(columns);

        // With fewer than two characters, for example "a", the empty cursor is returned and no
        // MediaStore query runs.
        if (partialName.length() < 2) {
            return c;
        }

        String projectionA[] = new String[]{MediaStore.Audio.Artists.ARTIST};
        String selectionA = "artist_key LIKE ?";
        // keyFor normalizes the text the same way the stored key columns are built. The
        // surrounding % wildcards let LIKE match it anywhere inside the key, not only at the
        // start.
        String artFilter = "%" + MediaStore.Audio.keyFor(partialName) + "%";
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projectionA, selectionA, new String[]{artFilter}, null);
        // Row ids keep counting across all three queries, so rows get 0, 1, 2 and so on with no
        // repeats.
        Integer id = 0;
        // Shared by artists, albums and titles so that each suggestion appears only once
        List<String> suggestions = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                if (suggestions.contains(artist) == false) {
                    suggestions.add(artist);
                    // The name serves as both display text and intent data, so picking a
                    // suggestion hands back the plain name.
                    c.addRow(new Object[]{id++, artist, artist});
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        String projectionB[] = new String[]{MediaStore.Audio.Media.ALBUM};
        String selectionB = "album_key LIKE ?";
        String albFilter = "%" + MediaStore.Audio.keyFor(partialName) + "%";
        cursor = getContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                projectionB, selectionB, new String[]{albFilter}, null);
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if (suggestions.contains(album) == false) {
                    suggestions.add(album);
                    c.addRow(new Object[]{id++, album, album});
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        String projectionT[] = new String[]{MediaStore.Audio.Media.TITLE};
        // Titles are searched only among rows flagged as music, so other audio in the media store
        // is not suggested.
        String selectionT = MediaStore.Audio.AudioColumns.IS_MUSIC + " = 1 ";
        selectionT += " AND " + "title_key LIKE ?";
        String titFilter = "%" + MediaStore.Audio.keyFor(partialName) + "%";
        cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projectionT, selectionT, new String[]{titFilter}, null);
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                String song = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                if (suggestions.contains(song) == false) {
                    suggestions.add(song);
                    c.addRow(new Object[]{id++, song, song});
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
