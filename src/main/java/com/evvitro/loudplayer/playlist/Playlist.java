/*
 * Keeps a named playlist in memory as an ordered list of items whose rank fields mirror their list
 * positions and whose playlist id mirrors the playlist's own id. Adding, removing, replacing,
 * shuffling and re-identifying all run under the write lock and keep both in step, while findSong
 * runs under the read lock. removeSong and shuffleSongs call renumberSongs while already holding
 * the write lock, which the reentrant lock allows. A static counter hands out sequence numbers
 * across all instances.
 */
package com.evvitro.loudplayer.playlist;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Playlist {
    /**
     * Shared by all instances, so sequence numbers grow across every playlist rather than per
     * playlist.
     */
    private static int sequenceCounter = 0;
    private String name;
    private List<PlaylistItem> songs;
    private long id;
    private int sequence;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    public Playlist() {
        // -1 marks a playlist without a database row yet; toContentValues leaves _id out for it.
        id = -1;
        sequence = 0;
        songs = new ArrayList<>();
    }

    public Playlist(String name) {
        this();
        this.name = name;
    }

    public Playlist(long id, String name) {
        this();
        this.id = id;
        this.name = name;
    }

    public static int getSequenceCounter() {
        return sequenceCounter;
    }

    public boolean addSong(PlaylistItem song) {
        boolean result = false;
        writeLock.lock();
        try {
            // Duplicates are judged by PlaylistItem.equals, that is by type and keys, not by name.
            // The return inside try still releases the lock through finally.
            if (songs.contains(song) || song.getName() == null || song.getName().isEmpty())
                return false;
            // The rank equals the index the item is about to take; for example, the fourth item
            // added to an empty list gets rank 3.
            song.setRank(songs.size());
            songs.add(song);
            song.setPlaylistId(getId());
            result = true;
        } finally {
            writeLock.unlock();
        }
        return result;
    }

    public void assignSequence(){
        // Takes the counter's current value and then increments it, so the first call made
        // anywhere gets 0.
        sequence = sequenceCounter++;
    }

    public PlaylistItem findSong(long id, PlaylistItem.ItemType type) {
        PlaylistItem result = null;
        readLock.lock();
        try {
            for (PlaylistItem song : songs) {
                // The first item in list order with this content id and type wins; null is
                // returned when none matches.
                if (song.getContentId() == id && song.getType().equals(type)) {
                    result = song;
                    break;
                }
            }
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public int getSequence(){
        return sequence;
    }
    
    public List<PlaylistItem> getSongs() {
        return songs;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(7);

        if (id > 0) {
            values.put("_id", id);
        }
        values.put("name", name);

        return values;
    }

    public boolean isPlaceholder() {
        return name.equals("----");
    }

    public boolean removeSong(PlaylistItem song) {
        writeLock.lock();
        try {
            // Later items shift down one place, so ranks are rewritten to close the gap.
            if (songs.remove(song)) {
                renumberSongs();
                return true;
            }
        } finally {
            writeLock.unlock();
        }
        return false;
    }

    public boolean renumberSongs() {
        boolean result = false;
        writeLock.lock();
        try {
            int rank = 0;
            for (PlaylistItem song : songs) {
                // Only ranks that differ are written, and result tells the caller whether any
                // changed. For example, ranks 0, 2, 3 become 0, 1, 2 and true is returned.
                if (rank != song.getRank()) {
                    song.setRank(rank);
                    result = true;
                }
                rank++;
            }
        } finally {
            writeLock.unlock();
        }
        return result;
    }

    public void setSongs(List songs) {
        writeLock.lock();
        try {
            // The passed list itself becomes the backing list rather than a copy. Every item in it
            // is stamped with this playlist's id and its index as rank.
            this.songs = songs;
            int rank = 0;
            for (PlaylistItem song : (List<PlaylistItem>) songs) {
                song.setPlaylistId(id);
                song.setRank(rank);
                rank++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void setId(long id) {
        writeLock.lock();
        try {
            this.id = id;
            for (PlaylistItem song : songs) {
                song.setPlaylistId(id);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void shuffleSongs(){
        writeLock.lock();
        try {
            Collections.shuffle(songs);
            renumberSongs();
        } finally {
            writeLock.unlock();
        }
    }

}
