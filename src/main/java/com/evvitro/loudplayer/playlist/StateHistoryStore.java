/*
 * Keeps a history of PlayerState rows behind the provider URI stateHistoryUri and treats the row
 * with the highest _id as the current state. The current state is cached in a static field shared
 * by every instance, filled lazily by getCurrent, replaced by setCurrent and cleared by
 * clearHistory. While that cache is set, rows changed elsewhere are not seen. setCurrent decides
 * between updating the current row and appending a new one, then hands the item to save.
 */
package com.evvitro.loudplayer.playlist;

import static com.evvitro.loudplayer.playlist.PlayListProvider.PlayListContract.stateHistoryUri;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

public class StateHistoryStore {
    private Context context;
    private static PlayerState currentItem;
    public StateHistoryStore(Context context) {
        this.context = context;

    }

    public boolean clearHistory() {
        currentItem = null;
        return context.getContentResolver().delete(stateHistoryUri, null, null) > 0;

    }

    /**
     * Deletes rows whose _id is below the current row id minus trim. For example, current row 450
     * with trim 200 deletes _id < 250, while current row 150 deletes nothing and returns false. It
     * also returns false when there is no current row.
     */
    public boolean trimHistory(long trim) {
        PlayerState current = getCurrent();
        if (current == null || current.getRowId() == 0)
            return false;
        long firstKeptId = current.getRowId() - trim;
        if (firstKeptId <= 0)
            return false;

        String[] selectionArgs = new String[]{String.valueOf(firstKeptId)};
        String deleteWhere = "_id<?";
        return context.getContentResolver().delete(stateHistoryUri, deleteWhere, selectionArgs) > 0;
    }

    public PlayerState getCurrent() {
        if (currentItem != null)
            return currentItem;
        String[] projection =PlayerState.columnNames();
        // Newest first, so moveToFirst lands on the highest _id.
        Cursor c = context.getContentResolver().query(stateHistoryUri, projection, null, null, "_id DESC");
        if (c == null)
            return null;
        // An empty table leaves the cache null, so the next call queries again.
        if (c.moveToFirst()) {
            currentItem = new PlayerState();
            currentItem.readFromCursor(c);
        }
        c.close();
        return currentItem;
    }

    /**
     * Reads a row by id without touching the cached current state; returns null when the id has no
     * row or the query yields no cursor.
     */
    public PlayerState getById(long id) {
        String[] projection = PlayerState.columnNames();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String selection = "_id=?";
        Cursor c = context.getContentResolver().query(stateHistoryUri, projection, selection, selectionArgs, "_id DESC");
        if (c == null)
            return null;
        PlayerState item = null;
        if (c.moveToFirst()) {
            item = new PlayerState();
            item.readFromCursor(c);
        }
        c.close();
        return item;
    }

    public void setCurrent(PlayerState item) {
        PlayerState prevItem = getCurrent();
        // A matching item takes over the previous row id, so save updates that row in place.
        // Otherwise rows more than 200 ids below the previous current row are trimmed before the
        // new item is saved.
        if (prevItem != null && item.equals(prevItem)) {
            item.setRowId(prevItem.getRowId());
        } else {
            trimHistory(200);
        }
        currentItem = item;
        save(item);
    }

    /**
     * Updates by id when the item already has a positive rowId. Otherwise it inserts and stores
     * the id parsed from the returned URI, so a later save of the same object updates. An
     * SQLException on insert is printed and the item keeps its old row id.
     */
    public void save(PlayerState item) {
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
