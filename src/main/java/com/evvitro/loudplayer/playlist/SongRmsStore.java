/*
 * Stores the highest RMS level seen for each song path in the song_info table through the
 * provider. Each value is bound to a signature built from the song's content id, duration and
 * modification date. saveMaxRms only ever raises a stored value or inserts a new row. getMaxRms
 * returns 0.0 when nothing usable is found, and drops a row whose stored signature no longer
 * matches the file.
 */
package com.evvitro.loudplayer.playlist;

import app.artwork.AppLog;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SongRmsStore {
    private Context context;

    public SongRmsStore(Context context) {
        this.context = context;
    }

    /**
     * Joins the content id, duration and modification date with colons; for example, a URI ending
     * in /42 gives "42:" followed by the duration and date. A URI that has no parsable id
     * contributes 0 instead.
     */
    private String songSignature(String path){
        Uri uri = Uri.parse(path);
        Long dateModified = AppLog.getDateModified(context, uri);
        String duration = AppLog.getDuration(context, uri);
        long id = 0L;
        try {
            id = ContentUris.parseId(uri);
        } catch (Exception ignore){

        }
        return ""+ id + ":" + duration + ":" + dateModified;
    }

    /**
     * Only the first row with this path is examined. A null cursor, no row or a signature mismatch
     * all return 0.0, and a mismatch also deletes the path's rows so the next save starts fresh.
     */
    public double getMaxRms(String songPath){
        AppLog.log("Loading RMS value for " + songPath);
        String signature = songSignature(songPath);
        String[] allProjection = {"max_rms", "signature"};
        String[] selectionArgs = new String[]{songPath};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.songInfoUri, allProjection,
                "name=?", selectionArgs, null);
        if (cursor == null) {
            return 0.0;
        }
        double maxRms = 0.0;
        if (cursor.moveToFirst()) {
            String sign = cursor.getString(cursor.getColumnIndex("signature"));
            if (sign != null && sign.equals(signature)){
                maxRms = cursor.getDouble(cursor.getColumnIndex("max_rms"));
                cursor.close();
            } else {
                cursor.close();
                // no match, delete entry
                AppLog.log("Song signature incorrect ; deleting stats");
                context.getContentResolver().delete(PlayListProvider.PlayListContract.songInfoUri, "name=?", selectionArgs);
            }
        } else {
            cursor.close();
        }
        AppLog.log("RMS value for " + songPath + " = " + maxRms);
        return maxRms;
    }

    /**
     * Looks for a row matching both path and current signature. If found, it is updated only when
     * the new value is larger; for example, a stored 0.4 becomes 0.6, but stays 0.4 when 0.3 is
     * saved. Without such a row, a new one is inserted with the value and signature.
     */
    public void saveMaxRms(String songPath, double rmsValue){
        AppLog.log("Saving RMS value for " + songPath + " = " +rmsValue);
        String signature = songSignature(songPath);
        String[] allProjection = {"max_rms"};
        String[] selectionArgs = new String[]{songPath, signature};
        Cursor cursor = context.getContentResolver().query(PlayListProvider.PlayListContract.songInfoUri, allProjection,
                "name=? AND signature=?", selectionArgs, null);
        double maxRms = 0.0;
        if (cursor != null && cursor.moveToFirst()) {
            maxRms = cursor.getDouble(cursor.getColumnIndex("max_rms"));
            cursor.close();
            if (maxRms < rmsValue){
                ContentValues values = new ContentValues(1);
                values.put("max_rms", rmsValue);
                context.getContentResolver().update(PlayListProvider.PlayListContract.songInfoUri, values, "name=? AND signature=?", selectionArgs);
            }
        } else {
            if (cursor != null)
                cursor.close();
            ContentValues values = new ContentValues(3);
            values.put("max_rms", rmsValue);
            values.put("name", songPath);
            values.put("signature", signature);

            context.getContentResolver().insert(PlayListProvider.PlayListContract.songInfoUri, values);
        }
    }

}
