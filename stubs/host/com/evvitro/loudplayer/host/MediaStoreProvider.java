// Stand-in for the OS media library (Android's MediaStore provider, absent under Robolectric),
// built from a folder of WAV files laid out <dir>/<genre>/<artist>/<album>/<NN title>.wav.
// It serves, for authority "media", the audio, albums, artists and genres tables (and genre
// members) with MediaStore's column names, answering the app's own selections and sort orders
// through an in-memory SQLite database; it opens a track's file and deletes a track. An album's
// art is the album folder's cover image, served as the album's thumbnail.
package com.evvitro.loudplayer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    /** "<NN title>.wav": the track number and the title. */
    private static final Pattern TRACK_FILE = Pattern.compile("(?i)(?:(\\d+)\\s+)?(.+)\\.wav");
    private static final List<String> TABLES = Arrays.asList("media", "albums", "artists", "genres");

    private SQLiteDatabase db;

    /** Registers the media library for authority "media", filled from the WAV files under dir. */
    public static MediaStoreProvider install(File dir) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        provider.scan(dir);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
                + " album TEXT, album_id INTEGER, album_key TEXT, genre TEXT, genre_id INTEGER,"
                + " track INTEGER, duration INTEGER, is_music INTEGER, date_added INTEGER, date_modified INTEGER)");
        // Albums, artists and genres are what the tracks name, so they follow deletions.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist FROM media GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key FROM media GROUP BY artist_id");
        db.execSQL("CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM media GROUP BY genre_id");
        return true;
    }

    private void scan(File dir) {
        Map<String, Long> genreIds = new HashMap<>();
        Map<String, Long> artistIds = new HashMap<>();
        long albumId = 0;
        for (File genre : listSorted(dir)) {
            for (File artist : listSorted(genre)) {
                for (File album : listSorted(artist)) {
                    albumId++; // an album is one folder, as MediaStore groups albums by folder
                    for (File file : listSorted(album)) {
                        Matcher m = TRACK_FILE.matcher(file.getName());
                        if (!file.isFile() || !m.matches())
                            continue;
                        ContentValues v = new ContentValues();
                        v.put("_data", file.getAbsolutePath());
                        v.put("_display_name", file.getName());
                        v.put("mime_type", "audio/x-wav");
                        v.put("title", m.group(2));
                        v.put("title_key", MediaStore.Audio.keyFor(m.group(2)));
                        v.put("artist", artist.getName());
                        v.put("artist_id", artistIds.computeIfAbsent(artist.getName(), k -> artistIds.size() + 1L));
                        v.put("artist_key", MediaStore.Audio.keyFor(artist.getName()));
                        v.put("album", album.getName());
                        v.put("album_id", albumId);
                        v.put("album_key", MediaStore.Audio.keyFor(album.getName()));
                        v.put("genre", genre.getName());
                        v.put("genre_id", genreIds.computeIfAbsent(genre.getName(), k -> genreIds.size() + 1L));
                        v.put("track", m.group(1) == null ? null : Integer.valueOf(m.group(1)));
                        v.put("duration", durationMs(file));
                        v.put("is_music", 1);
                        v.put("date_added", file.lastModified() / 1000);
                        v.put("date_modified", file.lastModified() / 1000);
                        db.insert("media", null, v);
                    }
                }
            }
        }
    }

    private static File[] listSorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Length in ms from the WAV header (data bytes / byte rate), or null if the header can't be read. */
    private static Long durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            if (!"RIFF".equals(ascii(riff, 0)) || !"WAVE".equals(ascii(riff, 8)))
                return null;
            long byteRate = 0;
            byte[] header = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(header);
                long size = uint32(header, 4);
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(ascii(header, 0))) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = uint32(fmt, 8);
                } else if ("data".equals(ascii(header, 0))) {
                    long bytes = Math.min(size, in.length() - in.getFilePointer());
                    return byteRate > 0 ? bytes * 1000 / byteRate : null;
                }
                in.seek(next);
            }
        } catch (IOException e) {
            // unreadable header: no duration
        }
        return null;
    }

    private static String ascii(byte[] b, int offset) {
        return new String(b, offset, 4, StandardCharsets.US_ASCII);
    }

    private static long uint32(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }

    /**
     * The table a uri names and the condition its path adds: {table, where, arg}.
     * Paths: external/audio/{media,albums,artists,genres}[/id], external/audio/genres/id/members.
     */
    private static String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 3 && s.get(1).equals("audio") && TABLES.contains(s.get(2))) {
            if (s.size() == 3)
                return new String[] {s.get(2), null, null};
            if (s.size() == 4)
                return new String[] {s.get(2), "_id=?", s.get(3)};
            if (s.size() == 5 && s.get(2).equals("genres") && s.get(4).equals("members"))
                return new String[] {"media", "genre_id=?", s.get(3)};
        }
        throw new IllegalArgumentException("Unknown media uri " + uri);
    }

    private Cursor query(String[] target, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(target[0], projection, DatabaseUtils.concatenateWhere(target[1], selection),
                args(target, args), null, null, sortOrder);
    }

    private static String[] args(String[] target, String[] args) {
        if (target[2] == null)
            return args;
        return DatabaseUtils.appendSelectionArgs(new String[] {target[2]}, args == null ? new String[0] : args);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = query(target(uri), projection, selection, args, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** A column of the track a single-track uri (external/audio/media/id) names, or null. */
    private String trackValue(Uri uri, String column) {
        String[] t = target(uri);
        if (!t[0].equals("media") || t[2] == null)
            return null;
        try (Cursor c = query(t, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return trackValue(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = trackValue(uri, "_data");
        if (path == null)
            throw new FileNotFoundException("No media file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * An album's art (external/audio/albums/id, as image/*), which MediaStore serves as the album's thumbnail:
     * like its thumbnailer, the cover image kept in the album's folder (cover, folder or albumart .jpg/.png).
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String[] t = target(uri);
        if (!t[0].equals("albums") || t[2] == null || !mimeTypeFilter.startsWith("image/"))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        try (Cursor c = db.query("media", new String[] {"_data"}, "album_id=?", new String[] {t[2]}, null, null, null)) {
            File[] images = c.moveToFirst() ? new File(c.getString(0)).getParentFile().listFiles((dir, name) ->
                    name.toLowerCase().matches("(cover|folder|albumart)\\.(jpg|png)")) : null;
            if (images == null || images.length == 0)
                throw new FileNotFoundException("No album art for " + uri);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(images[0], ParcelFileDescriptor.MODE_READ_ONLY),
                    0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
    }

    /** Deletes the tracks (rows and files) an audio media uri and selection name. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] t = target(uri);
        if (!uri.getPathSegments().get(2).equals("media"))
            throw new UnsupportedOperationException("Cannot delete " + uri);
        List<String> paths = new ArrayList<>();
        try (Cursor c = query(t, new String[] {"_data"}, selection, args, null)) {
            while (c.moveToNext())
                paths.add(c.getString(0));
        }
        int n = db.delete("media", DatabaseUtils.concatenateWhere(t[1], selection), args(t, args));
        for (String path : paths)
            new File(path).delete();
        if (n > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The app adds nothing to the media library");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("The app changes nothing in the media library");
    }
}
