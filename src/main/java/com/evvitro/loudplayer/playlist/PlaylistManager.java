package com.evvitro.loudplayer.playlist;

import static com.evvitro.loudplayer.playlist.PlayListProvider.PlayListContract.stateHistoryUri;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

public class PlaylistManager {
    private Context context;
    private static PlaylistItem2 currentItem;
    public PlaylistManager(Context context) {
        this.context = context;

    }

    public boolean clearPlaylist() {
        currentItem = null;
        return context.getContentResolver().delete(stateHistoryUri, null, null) > 0;

    }

    public boolean trimHistory(long trim) {
        PlaylistItem2 current = getCurrent();
        if (current == null || current.getRowId() == 0)
            return false;
        long someId = current.getRowId() - trim;
        if (someId <= 0)
            return false;

        String[] selectionArgs = new String[]{String.valueOf(someId)};
        String deleteWhere = "_id<?";
        return context.getContentResolver().delete(stateHistoryUri, deleteWhere, selectionArgs) > 0;
    }

    public PlaylistItem2 getCurrent() {
        if (currentItem != null)
            return currentItem;
        String[] projection =PlaylistItem2.columnNames();
        Cursor c = context.getContentResolver().query(stateHistoryUri, projection, null, null, "_id DESC");
        if (c == null)
            return null;
        if (c.moveToFirst()) {
            currentItem = new PlaylistItem2();
            currentItem.readFromCursor(c);
        }
        c.close();
        return currentItem;
    }

    public PlaylistItem2 getById(long id) {
        String[] projection = PlaylistItem2.columnNames();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String selection = "_id=?";
        Cursor c = context.getContentResolver().query(stateHistoryUri, projection, selection, selectionArgs, "_id DESC");
        if (c == null)
            return null;
        PlaylistItem2 item = null;
        if (c.moveToFirst()) {
            item = new PlaylistItem2();
            item.readFromCursor(c);
        }
        c.close();
        return item;
    }

    public void setCurrent(PlaylistItem2 item) {
        PlaylistItem2 prevItem = getCurrent();
        if (prevItem != null && item.equals(prevItem)) {
            item.setRowId(prevItem.getRowId());
        } else {
            trimHistory(200);
        }
        currentItem = item;
        save(item);
    }

    public void save(PlaylistItem2 item) {
        if (item.getRowId() > 0) {
            String[] selectionArgs = new String[]{String.valueOf(item.getRowId())};
            String selection = "_id=?";
            context.getContentResolver().update(stateHistoryUri, item.toContentValues(), selection, selectionArgs);
        } else {
            try {
                Uri newUri = context.getContentResolver().insert(stateHistoryUri, item.toContentValues());
                item.setRowId(ContentUris.parseId(newUri));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }
}
