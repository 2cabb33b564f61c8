/*
 * Runs queries against the MediaStore audio tables and turns rows into TrackInfo and AlbumInfo
 * objects or song URI strings. Each filter setter calls reset() before storing its value, so
 * buildQuery normally sees one active filter and picks the genre, recent or filtered Media query
 * from it. getSongFromUri resolves any URI to a track. It tries a numeric id parsed from the URI,
 * or else the file's embedded metadata and path, then matches against the library. Results go into
 * a per-instance cache keyed by the URI string. cacheUriFile copies Google Drive content into a
 * local cache folder, and the remaining methods load art, thumbnails and names.
 */
package app.music;

import app.artwork.AppLog;
import app.artwork.BitmapUtils;
import app.artwork.PathUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;
import android.util.Size;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicQuery {
    private final Context context;
    /**
     * Orders by artist, then album, then the track field cast to an integer, so track 10 sorts
     * after track 2 rather than before it as text would, and finally by file path to break ties.
     */
    public final String sortOrder      = MediaStore.Audio.Media.ARTIST + "," +


                                         MediaStore.Audio.Media.ALBUM + ", " +
                                         "cast(" + MediaStore.Audio.AudioColumns.TRACK + " as integer)," +
                                         MediaStore.Audio.Media.DATA;
    public final String artistSortOrder = MediaStore.Audio.Artists.ARTIST_KEY;
    /**
     * Legacy album art base; albumArtUriFor appends an album id to it, and getAlbumArtUri uses
     * that before Android Q.
     */
    public final static Uri albumArtUri	= Uri.parse("content://media/external/audio/albumart/");
    private String titleFilter;
    /**
     * Matches the first run of ASCII digits; parseTrackNumber uses it to pull a number out of
     * free-form track text.
     */
    final Pattern digitPattern         = Pattern.compile("([0-9]+)");
	
    /**
     * Maps a URI string to the TrackInfo that getSongFromUri resolved for it; only non-null,
     * non-empty tracks are stored, and this class adds entries without removing any.
     */
    HashMap cache = new HashMap();
    private static String unknownTag = "<unknown>";
    /**
     * -1 means no filter, as set by reset(); the same holds for artistIdFilter, songId and genreId
     * below.
     */
    private long albumIdFilter;
    private long artistIdFilter;
    private long songId;
    private long genreId;
    /**
     * When true, buildQuery returns the recent-additions query and ignores every other filter.
     */
    private boolean recentMode;
    private int shortLimit = 10;
    private int mediumLimit = 10;
    private int longLimit = 100;
    
    public MusicQuery(Context context) {
    	this.context = context;
		// Puts the -1 sentinels in place; without it the id fields would start at 0, and
		// buildQuery would take genreId 0 as an active genre filter.
		reset();
	}
	
	/**
	 * Runs the selection against the Media table with the shared sortOrder and converts each row
	 * with readSong; unlike querySongIds it adds no IS_MUSIC condition. A null cursor gives an
	 * empty list.
	 */
	private List<TrackInfo> querySongs(String selection, String[] selectionArgs) {
		String[] projection = new String[] {
    			BaseColumns._ID, 
    			AudioColumns.TITLE, 
    			AudioColumns.ARTIST,
    			AudioColumns.ALBUM, 
    			AudioColumns.ALBUM_ID,
    			AudioColumns.ARTIST_ID,
    			AudioColumns.TRACK,
    			};
    	ContentResolver r = context.getContentResolver();
    	Cursor c = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    	if (c == null)
    		return new ArrayList<>();
      	// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
      	// does not run.
      	c.moveToFirst();
        List list = new ArrayList();
    	while (!c.isAfterLast()) {
    		TrackInfo a = readSong(c);
    		list.add(a);
   			c.moveToNext();
    	}
    	c.close();
    	return list;
	}
	
    /**
     * Return the URIs of all music tracks matching the filter in the parameters.
     */
	private List querySongIds(String selection, String[] selectionArgs) {
		String[] projection = new String[] {
    			BaseColumns._ID
  			};
		// The caller's condition is appended after IS_MUSIC = 1, so it must be a complete SQL
		// expression; "album_id=?" becomes "is_music = 1 AND album_id=?".
		selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + selection;
    	ContentResolver r = context.getContentResolver();
    	Cursor c = r.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    	if (c == null)
    		return new ArrayList();
      	c.moveToFirst();
        List list = new ArrayList();
    	while (!c.isAfterLast()) {
    		int    idIndex  = c.getColumnIndexOrThrow(BaseColumns._ID);
    		long   songId   = c.getLong(idIndex);
    		// Each row becomes a content URI string built from the id by getSongUriString, not a
    		// TrackInfo.
    		String songUri =  getSongUriString(songId);
    		list.add(songUri);
   			c.moveToNext();
    	}
    	c.close();
    	return list;
	}
    

    /**
    *
    * Extract the first number found in the track field and convert it to int.
    * @param track The track number
    * @return the number read, or 0 if none was found
    */
   private int parseTrackNumber(String track) {

       if (track == null) {
           return 0;
       }
       // find() scans for the first digit run anywhere in the text: "3/12" gives 3, "Side B 07"
       // gives 7, "A" gives 0.
       Matcher m = digitPattern.matcher(track);
       boolean b = m.find();
       if (b) {
           String trackStr = m.group(0);
           try {
               // The match holds only digits, so parsing fails only when the value exceeds int
               // range, such as "99999999999", which falls through to 0.
               return Integer.valueOf(trackStr);
           } catch (NumberFormatException e) {
           }
       }
       return 0;
   }
   
		/**
		 * @param uri The Uri to check.
		 * @return Whether the Uri authority is DownloadsProvider.
		 */
	  public static boolean isDownloadsDocument(Uri uri) {
	      return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	  }
	
	  /**
	   * @param uri The Uri to check.
	   * @return Whether the Uri authority is ExternalStorageProvider.
	   */
	  public static boolean isExternalStorageDocument(Uri uri) {
	      return "com.android.externalstorage.documents".equals(uri.getAuthority());
	  }
	
	   /**
	    * @param uri The Uri to check.
	    * @return Whether the Uri authority is Google Drive.
	    */
	   public static boolean isGoogleDriveUri(Uri uri) {
			// Both the current and the legacy Drive storage authorities count; cacheUriFile and
			// parseIdFromUri branch on this result.
			return "com.google.android.apps.docs.storage".equals(uri.getAuthority()) ||
				   "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
	  }

	   
	  /**
	   * @param uri The Uri to check.
	   * @return Whether the Uri authority is MediaProvider.
	   */
	  public static boolean isMediaDocument(Uri uri) {
	      return "com.android.providers.media.documents".equals(uri.getAuthority());
	  }
	  /**
	   * Builds an AlbumInfo from an Albums row; the cursor must include _ID, ALBUM and ARTIST, or
	   * getColumnIndexOrThrow throws.
	   */
	  private AlbumInfo readAlbum(Cursor c) {
		  AlbumInfo album = new AlbumInfo();

    	  int    idColumn = c.getColumnIndexOrThrow(BaseColumns._ID);
    	  int    mAlbumCol = c.getColumnIndexOrThrow(AudioColumns.ALBUM);

    	  album.setAlbumId(c.getLong(idColumn));
    	  album.setAlbum  (c.getString(mAlbumCol));
          // The art URI stored here is the album's own row URI in the Albums table, not the
          // albumart URI from albumArtUriFor.
          Uri   uri = ContentUris.withAppendedId(
  	      		MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album.getAlbumId());
    	  album.setArtUri(uri.toString());
    	  int    mArtistCol = c.getColumnIndexOrThrow(AudioColumns.ARTIST);
    	  album.setArtist(c.getString(mArtistCol));
    	  
	      return album;
	  }
	  /**
	   * Maps one Media row to a TrackInfo; the cursor needs every column of querySongs'
	   * projection, since each index is looked up with getColumnIndexOrThrow.
	   */
	  private TrackInfo readSong(Cursor c) {
		  TrackInfo song = new TrackInfo();

    	  int    idColumn = c.getColumnIndexOrThrow(BaseColumns._ID);
    	  int    mAlbumCol = c.getColumnIndexOrThrow(AudioColumns.ALBUM);
    	  int    mArtistCol = c.getColumnIndexOrThrow(AudioColumns.ARTIST);
    	  int    mAlbumIdCol = c.getColumnIndexOrThrow(AudioColumns.ALBUM_ID);
    	  int    mArtistIdCol = c.getColumnIndexOrThrow(AudioColumns.ARTIST_ID);
    	  int    mTitleCol = c.getColumnIndexOrThrow(AudioColumns.TITLE);
    	  int    mTrackCol = c.getColumnIndexOrThrow(AudioColumns.TRACK);
    	  song.setId(c.getInt(idColumn));

    	  song.setTitle( c.getString(mTitleCol));
		  song.setAlbum(c.getString(mAlbumCol));
		  song.setArtist(c.getString(mArtistCol));
		  song.setAlbumId(c.getLong(mAlbumIdCol));
		  song.setArtistId(c.getLong(mArtistIdCol));
		  // Track text is reduced to an int by parseTrackNumber, so missing or non-numeric values
		  // become 0.
		  song.setTrackNumber(parseTrackNumber(c.getString(mTrackCol)));
		  // The media URI is derived from the id read above.
		  song.setMediaUri(getSongUriString(song.getId()));
		  
	      return song;
	  }
  
	  /**
	 * Check whether a row with the given id and title exists in the table.
	 * Returns true when the query cannot be run.
	 */
	private boolean existsInTable(Uri tableUri, String idColumn, long id, String titleColumn, String title) {
		  String[] projection = new String[] {idColumn, titleColumn};
		  // Id and title are bound as parameters and must both match in the same row.
		  String selection = idColumn + "=? and " + titleColumn + "=?";
		  String[] selectionArgs = new String[] {String.valueOf(id), title};

		  Cursor cursor;
		  try {
		  	ContentResolver cr = context.getContentResolver();
		  	cursor = cr.query(tableUri, projection, selection, selectionArgs, null);
		  	if (cursor == null) {
	  			// The query was not possible
	  			return true;
	  		}
	  	} catch (Exception e) {
	  		// Any exception from the resolver is handled like an unavailable query, so the row is
	  		// reported as existing.
	  		return true;
	  	}
		// moveToFirst is true exactly when at least one row matched.
		boolean b = cursor.moveToFirst();
		cursor.close();
	    return b;
	}
  
	/**
	 * Create a URI based on the id of the album.
	 */
	public static Uri albumArtUriFor(long id)                  { 
		// Appends the id as a path segment, so id 42 gives the albumart base URI ending in /42.
		return Uri.withAppendedPath (albumArtUri, String.valueOf(id));
	}
    
	/**
	 * Return all albums matching the filter in the parameters.
	 */
	  private List<AlbumInfo> queryAlbums(String selection, String[] selectionArgs) {
	      String[] projection = new String[] {
	  			BaseColumns._ID,
	  			AudioColumns.ALBUM, 
	  			AudioColumns.ARTIST,
	  			};
	      ContentResolver r = context.getContentResolver();
	      // Sorted by artist and then album key, so one artist's albums stay together.
	      Cursor c = r.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
	    		  MediaStore.Audio.AlbumColumns.ARTIST + "," + MediaStore.Audio.AlbumColumns.ALBUM_KEY);
	  	// The list is created before the null check so a null cursor returns it empty.
	  	List list = new ArrayList();
	  	if (c == null)
	    		return list;
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AlbumInfo a = readAlbum(c);
			list.add(a);
   			c.moveToNext();
	  	}
	  	c.close();
	  	return list;
	  }
	  
	  public List getSongsByArtistId(long artistId)                               {
		  // Returns song URI strings, not TrackInfo objects, limited to music rows by
		  // querySongIds.
		  return querySongIds(MediaStore.Audio.Artists.Albums.ARTIST_ID + "=?", new String[] { String.valueOf(artistId) });
	  }
	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	/**
	 * Copy a Google Drive file into the cache directory and return the
	 * URI of the copy. Other URIs are returned unchanged.
	 */
	public String cacheUriFile(Uri audioUri) {
		if (audioUri == null)
			return null;
		
		// Only Drive URIs are copied; every other URI, including local files, comes back as its
		// own string.
		if (! isGoogleDriveUri(audioUri))
			return audioUri.toString();
		
		
		// Upper bound on files kept in the Google Drive cache folder.
		int max = 50;
		File dir = new File(context.getCacheDir(), "Google Drive");
		int numFiles = 0;
		if (! dir.exists()) {
			dir.mkdir();
		} else {
			// Only retain 50 files in the cache
			String[] list = dir.list();
			if (list != null) {
				numFiles = list.length;
				int i = 0;
				// Deletes entries from the start of dir.list() until at most max remain. With 53
				// files, list[0] to list[2] go and numFiles ends at 50. dir.list() has no defined
				// order, so the files removed are not chosen by age.
				while (numFiles > max) {
					File f = new File(dir.getPath()+"/" + list[i]);
					f.delete();
					numFiles--;
					i++;
				}
			}
		}
		String filename = AppLog.getFileName(context, audioUri);
        if (filename == null) {
            // Fallback name uses the file count left by the trim step, such as "Audio File 12".
            filename = "Audio File "+ String.valueOf(numFiles);
        }
        String mimeType = context.getContentResolver().getType(audioUri);
        
        // Without a MIME type, or a known extension for it, no copy is made and the original URI
        // is returned.
        if (mimeType == null)
        	return audioUri.toString();
        
        String fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (fileExt == null)
        	return audioUri.toString();
        filename += "." + fileExt;

		File f = new File(dir, filename);
		// Copy the file content from Uri to temporary file
		
		try (InputStream is = context.getContentResolver().openInputStream(audioUri);
			 OutputStream os = new FileOutputStream(f)) {
			// Buffer size is available() clamped to between 8 KiB and 1 MiB: 0 available gives
			// 8192 bytes and 5 MB gives 1 MiB. The loop copies until read returns -1 whatever the
			// buffer size.
			byte[]       buffer = new byte[Math.max(Math.min(is.available(), 1024 * 1024), 8192)];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
			// Copy failures are logged and the Drive URI is returned unchanged, so callers still
			// receive a string.
			return audioUri.toString();
		} 
        return Uri.fromFile(f).toString();
	}
	/**
	 * @return the titleFilter
	 */
	public String getTitleFilter() {
		return titleFilter;
	}
    /**
     * Looks up one Media row by _ID. When none matches, a new empty TrackInfo is returned instead
     * of null, so callers test its id, as getSongFromUri does with getId() >= 0.
     */
    public TrackInfo getSong(long songId)                                {
  	  	List list = querySongs(BaseColumns._ID + "=?", new String[] { String.valueOf(songId) });
  	  	if (list.isEmpty())
  	  		return new TrackInfo();
  	  	else
  	  		return (TrackInfo) list.get(0);
    }
    
    
    /**
     * Resolves a URI string to a TrackInfo. It tries the cache, then a library id parsed from the
     * URI, then the file's embedded metadata and path names. A track built from metadata is
     * matched against the library by title, album and artist. A library row of the same byte size
     * replaces it outright; a different size passes the library track to copyFrom. Any exception
     * is printed and the track built so far, possibly null, is returned.
     */
    public TrackInfo getSongFromUri(String uriString) {
		TrackInfo track = (TrackInfo) cache.get(uriString);
		if (track != null)
			return track;	
		
		Uri uri = Uri.parse(uriString);
  		
  		// parseIdFromUri returns -1 for URIs without a usable library id, such as Downloads or
  		// Drive documents, which sends them to the metadata path.
  		long songId = parseIdFromUri(uri);
  		
  		if (songId >= 0) {
  			track = getSong(songId);
  		} else {
  			// Look for the title, artist and album in the metadata, if not found
  			// take them from the filename
  	  		try {
  	  			ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
  	  			// File size is kept to compare against a library copy further down.
  	  			long size = descriptor.getStatSize();
  	  			MediaMetadataRetriever  retriever;
  	  			retriever = new MediaMetadataRetriever();
  	  			retriever.setDataSource(descriptor.getFileDescriptor());
  	  			track = new TrackInfo();
  	  			track.setStreamUri(uriString);
  	  			track.loadMetadata(retriever);
  	    		// Path-based fallbacks run only when the metadata gave no title; they then
  	    		// overwrite any album and artist the metadata did supply.
  	    		if (track.getTitle() == null) {
  	    			String name = AppLog.getFileName(context, uri);
  	    			track.setTitle(name);

  	    			String lastSegment = uri.getLastPathSegment();
  	    			// When the last segment contains doc=encoded, album and artist are set to
  	    			// unknownTag, and the title too if still missing.
  	    			if (lastSegment.contains("doc=encoded")) {
  	    				// An encoded stream
  	  	    			if (track.getTitle() == null)
  	  	    				track.setTitle(unknownTag);
  	  	    			track.setAlbum(unknownTag);
  	  	    			track.setArtist(unknownTag);
  	    			} else {
  	    				if (track.getTitle() == null) {
  	    					track.setTitle(PathUtils.fileNameWithoutExtension(lastSegment));
  	    				}

  	    				// Album comes from the parent folder and artist from the grandparent
  	    				// folder of the last segment. An empty album, or an artist that is empty
  	    				// or contains a colon, becomes unknownTag.
  	    				String album = PathUtils.parentFolderName(lastSegment);
  	
  	    				if (album.isEmpty())
  	    					album = unknownTag;
  	
  	    				track.setAlbum(album);
  	
  	    				String artist = PathUtils.grandparentFolderName(lastSegment);
  	    				if (artist.contains(":") || artist.isEmpty())
  	    					artist = unknownTag;
  	    				track.setArtist(artist);
  	    			}
  
  	    		}
  	  			retriever.release();
  	  			descriptor.close();
  	  			// Let's check the track is not present in the music library
  	  			if (track.getId() < 0) {
  	  				long id = findSongId(track.getTitle(), track.getAlbum(), track.getArtist());
  	  				if (id >= 0) {
  	  					TrackInfo trackInLibrary = getSong(id);
  	  					if (trackInLibrary.getId() >= 0) {
  	  						// Check the size
  	  		  	  			ParcelFileDescriptor d = context.getContentResolver().openFileDescriptor(getSongUri(id), "r");
  	  		  	  			long sizeInLibrary = d.getStatSize();
  	  						d.close();
  	  						// Equal byte size is taken as the same file, so the library track,
  	  						// with its own id and media URI, is used instead.
  	  						if (size == sizeInLibrary) { 
  	  							// Track is already present in the library
  	  							track = trackInLibrary;
  	  						} else {
  	  							track.copyFrom(trackInLibrary);
  	  						}
  	  					}
  	  				} else {
  	  					// With no library song, album and artist ids are still looked up
  	  					// separately so the track can link to an existing album or artist.
  	  					if (track.getAlbumId() < 0) {
  	  						track.setAlbumId(findAlbumId(track.getAlbum(), track.getArtist()));
  	  					}
  	  					if (track.getArtistId() < 0) {
  	  						track.setArtistId(findArtistId(track.getArtist()));
  	  					}
  	  				}
  	  			}
  	  		} catch (Exception e) {
  	  			e.printStackTrace();
  	  		}
  		}
		// Null or empty tracks are not cached, so a later call repeats the lookup.
		if (track != null && !track.isEmpty()) {
			cache.put(uriString, track);
		}
		return track;
    }
	/**
	 * @return the songId
	 */
	public long getSongId() {
		return songId;
	}
	/**
	 * Try to determine a song id by interpreting the uri. 
	 * @param uri
	 * @return the song id, or -1 if none was found
	 */
  	public Long parseIdFromUri(Uri uri) {
  		Long songId;
  		
  		// Strings like "/storage/.../song.mp3|123" carry the id after a '|'; splitting gives two
  		// parts and 123 is returned, while any other number of parts gives -1.
  		if (uri.toString().startsWith("/storage")) {
  			// Old format
  			String uriString = uri.toString();
  			String[] segments = uriString.split("\\|");
  			songId = -1L;
  			if (segments.length == 2)
  				songId = Long.valueOf(segments[1]);
  			AppLog.log("Old URI used " +uriString+ " id = " + songId);
  		} else if (isMediaDocument(uri)) {
  			String[] lastSegment = uri.getLastPathSegment().split(":");
  			songId = -1L;
  			// A media document's last segment such as "audio:57" gives 57; another type like
  			// "image:57", extra colons or a non-number give -1.
  			if (lastSegment.length == 2 && lastSegment[0].equals("audio")) {
  				try {
  					songId = Long.valueOf(lastSegment[1]);
  				} catch (Exception e) {
  					songId = -1L;
  				}
  			}
  		} else if (isDownloadsDocument(uri) || isExternalStorageDocument(uri) ||
  				   isGoogleDriveUri(uri)) {
  			// Documents from these providers are reported as having no library id.
  			return -1L;
  		} else {
  			try {
  				// Other URIs have their last path segment parsed as a number, so a Media URI
  				// ending in /57 gives 57; a failure to parse becomes -1.
  				songId = ContentUris.parseId(uri);
  			}  catch (Exception e) {
  				songId = -1L;
  			}
  		}
  		return songId;
    }
  	
    public String getSongUriString(long songId)                             {
        // Appends the id to the Media table content URI; getSongUri returns the same value as a
        // Uri.
        return ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId).toString();
    }
    public Uri getSongUri(long songId)                                      {
        return ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }
    public List<TrackInfo> getSongsByAlbumId(long albumId)                                {
        return querySongs(MediaStore.Audio.AudioColumns.ALBUM_ID + "=?", new String[] { String.valueOf(albumId) });
    }
    
	/**
	 * Chooses the query in a fixed order: recentMode, then genre, then song id, title, album id
	 * and artist id, so only the first active filter applies. With none set it loads all music in
	 * sortOrder.
	 */
	public Loader<Cursor> buildQuery()                                         {
    	
       Loader<Cursor> contentQuery = null;

       if (recentMode) {
    	   contentQuery = createRecentQuery(longLimit);
       } else if (genreId != -1) { 
    	   contentQuery = createGenreQuery(genreId);
       } else {
	       // set up content selector
	       String[] projection;
	       projection =  new String[]{
	        			MediaStore.Audio.AudioColumns._ID,
	        			MediaStore.Audio.AudioColumns.TITLE, 
	        			MediaStore.Audio.AudioColumns.ARTIST, 
	        			MediaStore.Audio.AudioColumns.ALBUM, 
	        			MediaStore.Audio.AudioColumns.ALBUM_ID, 
	        			MediaStore.Audio.AudioColumns.ARTIST_ID, 
	        			MediaStore.Audio.AudioColumns.TRACK,
	    		};
	        // The trailing space lets each filter append " AND ..." directly.
	        String selection    = MediaStore.Audio.Media.IS_MUSIC + " = 1 ";
	        String[] selectionArgs = null;
	        if (songId != -1) {
	        	selection += " AND " + MediaStore.Audio.Media._ID + " = ?";
	        	selectionArgs = new String[] {String.valueOf(songId)};
	        } else if (titleFilter != null) {
	        	selection += " AND " 
	        			+ MediaStore.Audio.Media.TITLE_KEY 
						+ " LIKE ?";
				// keyFor converts the search text the same way the title key column is built, and
				// the % wildcards make the LIKE a substring match on those keys.
				selectionArgs = new String[] {"%" + MediaStore.Audio.keyFor(titleFilter) + "%"};
	        } else if (albumIdFilter != -1) {
				selection += " AND "
		        		+ AudioColumns.ALBUM_ID
		        		+ " = ?";
		        selectionArgs = new String[] { String.valueOf(albumIdFilter)};
	        } else if (artistIdFilter != -1) {
	        	selection += " AND "
		        		+  AudioColumns.ARTIST_ID
		        		+ " = ?";
		        selectionArgs = new String[] { String.valueOf(artistIdFilter)};
	        }
	        contentQuery = new CursorLoader(context,
	        		android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	        		projection,
	        		selection, 
	        		selectionArgs, 
	        		sortOrder);
       }
    	return contentQuery;
    }
    /**
     * Reset the query parameters
     */
	public  void reset()                                                    {
		titleFilter   = null;
		albumIdFilter = -1;
		artistIdFilter= -1;
		songId       = -1;
		genreId      = -1;
		recentMode = false;
	}
    /**
	 * @param id the album id filter to set
	 */
	public void setAlbumIdFilter(long id) {
		// Reset all filters
		reset();
		// Set after reset(), so any earlier filter, including a title search or song id, is
		// cleared.
		this.albumIdFilter = id;
	}
	/**
	 * @param id the artist id filter to set
	 */
	public void setArtistIdFilter(long id) {
		// Reset all filters
		reset();
		this.artistIdFilter = id;
	}
	/**
	 * @param id the genreId to set
	 */
	public void setGenreIdFilter(long id) {
		// Reset all filters
		reset();
		// A genre id other than -1 makes buildQuery use createGenreQuery instead of the Media
		// filters.
		this.genreId = id;
	}
	public void setTitleFilter(String searchString) {
		// Reset all filters
		reset();
		// Passing null leaves no filter active, so buildQuery loads all music.
		this.titleFilter = searchString;
	}
	/**
	 * @param songId the songId to set
	 */
	public void setSongId(long songId) {
		// Reset all filters
		reset();
		this.songId = songId;
	}
	/**
	 * Parse the media table to check whether album exists
	 * @param albumId
	 * @param albumTitle make sure album names are identical
	 */
	public boolean albumExists(long albumId, String albumTitle) {
		// Id and album title must match the same Albums row; true is also returned when the query
		// cannot run.
		return existsInTable(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				BaseColumns._ID, albumId, MediaStore.Audio.AlbumColumns.ALBUM, 
				albumTitle );
	}
	public boolean artistExists(long artistId, String artistName) {
		// Same check against the Artists table by id and artist name.
		return existsInTable(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				BaseColumns._ID, artistId, MediaStore.Audio.Artists.ARTIST, 
				artistName );
	}
	public boolean songExists(long songId, String title) {
		if (songId == -2)
			// An id of -2 is always reported as existing
			return true;
		return existsInTable(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				BaseColumns._ID, songId, AudioColumns.TITLE, 
				title );
	}
	/**
	 * @param uriString
	 */
	public boolean deleteByUri(String uriString) {
		if (uriString == null)
			return false;
		Uri audioUri = Uri.parse(uriString);
		if (audioUri != null) {
			try {
				// True only when the provider reports at least one deleted row.
				// UnsupportedOperationException gives false, while other exceptions reach the
				// caller.
				int nRows = context.getContentResolver().delete(audioUri, null, null);
				return nRows > 0;
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	/**
	 * @param album
	 * @param artist
	 * @return the album id, or -1 if not found
	 */
	public long findAlbumId(String album, String artist) {
		// A null album cannot be matched, so -1 is returned without a query.
		if (album == null)
			return -1;
		String[] mProjection = new String[] {
    			BaseColumns._ID
  			};
    	String selection = AudioColumns.ALBUM + "=?";
    	List args = new ArrayList();
    	args.add(album);
    	// Artist is added only when given and compared case-insensitively, while album uses plain
    	// equality. For ("Live", "band") the selection is album=? AND artist=? COLLATE NOCASE.
    	if (artist != null) {
    		selection += " AND "+ AudioColumns.ARTIST + "=? COLLATE NOCASE";
    		args.add(artist);
    	}
    	Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, mProjection, 
				selection, (String[]) args.toArray(new String[]{}), null);
    	if (c == null)
    		return -1;
    	long id = -1;
        // Only the first matching row is used when several albums share the name.
        if (c.moveToFirst()) {
        	id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }
        c.close();
        return id;
	}
	/**
	 * @param artist
	 * @return the artist id, or -1 if not found
	 */
	public long findArtistId(String artist) {
		if (artist == null)
			return -1;
		String[] mProjection = new String[] {
    			BaseColumns._ID
  			};
    	// Artist name is matched case-insensitively and the first row's id is returned.
    	String selection = AudioColumns.ARTIST + "=? COLLATE NOCASE";
    	String[] args = new String[] {artist};
    	Cursor c = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, mProjection, 
				selection, args, null);
    	if (c == null)
    		return -1;
    	long id = -1;
        if (c.moveToFirst()) {
        	id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }
        c.close();
        return id;
	}
	/**
	 * @param genre
	 * @return the genre id, or -1 if not found
	 */
	public long findGenreId(String genre) {
		if (genre == null)
			return -1;
		String[] mProjection = new String[] {
    			BaseColumns._ID
  			};
    	// Genre names are matched case-insensitively; the first match wins, and no match or a null
    	// cursor gives -1.
    	String selection = MediaStore.Audio.GenresColumns.NAME + "=? COLLATE NOCASE";
    	String[] args = new String[] {genre};
    	Cursor c = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, mProjection, 
				selection, args, null);
    	if (c == null)
    		return -1;
    	long id = -1;
        if (c.moveToFirst()) {
        	id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }
        c.close();
        return id;
	}
	/**
	 * @param id genre id
	 */
	public Loader<Cursor> createGenreQuery(long id) {
	       Loader<Cursor> 		contentQuery;

	       // set up content selector
	       String[] projection =  new String[]{
	        			MediaStore.Audio.AudioColumns._ID,
	        			MediaStore.Audio.AudioColumns.TITLE, 
	        			MediaStore.Audio.AudioColumns.ARTIST, 
	        			MediaStore.Audio.AudioColumns.ALBUM, 
	        			MediaStore.Audio.AudioColumns.ALBUM_ID, 
	        			MediaStore.Audio.AudioColumns.ARTIST_ID, 
	        			MediaStore.Audio.AudioColumns.TRACK,
	    		};

	       // From Android R the Media table is filtered by GENRE_ID together with IS_MUSIC. Older
	       // versions query the genre's Members table with no selection, so non-music rows are not
	       // excluded there.
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	    		String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1"
	    				+ " AND " + MediaStore.Audio.Media.GENRE_ID + "=?";
	    	    String[] selectionArgs = new String[] {String.valueOf(id)};
		        contentQuery = new CursorLoader(context,
		        		android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
		        		projection,
		        		selection, 
		        		selectionArgs, 
		        		sortOrder);
	       } else {
		    	Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
		        contentQuery = new CursorLoader(context,
		        		uri, 
		        		projection,
		        		null, 
		        		null, 
		        		sortOrder);	    	   
	       }

	       return contentQuery;
	}
	
	/**
	 * Generate list of tracks from the most recently added to the 
	 * least recently added
	 * @param limit not used
	 */
	public Loader<Cursor> createRecentQuery(int limit) {
	       Loader<Cursor> 		contentQuery;

	       // set up content selector
	       String[] projection =  new String[]{
	        			MediaStore.Audio.AudioColumns._ID,
	        			MediaStore.Audio.AudioColumns.TITLE, 
	        			MediaStore.Audio.AudioColumns.ARTIST, 
	        			MediaStore.Audio.AudioColumns.ALBUM, 
	        			MediaStore.Audio.AudioColumns.ALBUM_ID, 
	        			MediaStore.Audio.AudioColumns.ARTIST_ID, 
	        			MediaStore.Audio.AudioColumns.TRACK,
	    		};

		    String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 " ;    		
	        // This local sortOrder hides the field and puts the newest DATE_ADDED first, then the
	        // usual artist, album, track and path order.
	        String sortOrder =     MediaStore.Audio.Media.DATE_ADDED + " DESC," +
	        		MediaStore.Audio.Media.ARTIST + "," +
                    MediaStore.Audio.Media.ALBUM + ", " +
                    "cast(" + MediaStore.Audio.AudioColumns.TRACK + " as integer)," +
                    MediaStore.Audio.Media.DATA;
	        
		    String[] selectionArgs = null;

		    contentQuery = new CursorLoader(context,
	        		android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
	        		projection,
	        		selection, 
	        		selectionArgs, 
	        		sortOrder);	      

	       return contentQuery;
	}
	/**
	 * @param title
	 * @param album
	 * @param artist
	 * @return the song id, or -1 if not found
	 */
	public long findSongId(String title, String album, String artist) {
		if (title == null)
			return -1;
		String[] mProjection = new String[] {
    			BaseColumns._ID
  			};
    	// Title must match exactly; album and artist conditions are added only when not null and
    	// compare case-insensitively. ("Intro", null, "Band") gives title=? AND artist=? COLLATE
    	// NOCASE with args Intro, Band.
    	String selection = AudioColumns.TITLE + "=?";
    	List args = new ArrayList();
    	args.add(title);
    	if (album != null) {
    		selection += " AND "+ AudioColumns.ALBUM + "=? COLLATE NOCASE";
    		args.add(album);
    	}
    	if (artist != null) {
    		selection += " AND "+ AudioColumns.ARTIST + "=? COLLATE NOCASE";
    		args.add(artist);
    	}
    	Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjection, 
				selection, (String[]) args.toArray(new String[]{}), null);
    	if (c == null)
    		return -1;
    	long id = -1;
        // The first matching row's id is returned; -1 when nothing matches or the cursor is null.
        if (c.moveToFirst()) {
        	id = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }
        c.close();
        return id;
	}
	/**
	 * @param albumId
	 * @return the album, or an empty one if not found
	 */
	public AlbumInfo getAlbum(long albumId) {
  	  	// An album missing from the Albums table yields an AlbumInfo whose albumId is still -1.
  	  	List list = queryAlbums(BaseColumns._ID + "=?", new String[] { String.valueOf(albumId) });
  	  	if (list.isEmpty())
  	  		return new AlbumInfo();
  	  	else
  	  		return (AlbumInfo) list.get(0);
	}
	
	public Uri getAlbumArtUri(long albumId)    {
		 Uri uri;
		 // From Android Q this returns the Albums row URI, and before Q the albumArtUriFor URI;
		 // negative ids give null on both paths.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			 if (albumId >= 0) {
				  uri = ContentUris.withAppendedId(
					      		MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
			 } else
				 uri = null;
		 } else {
			 if (albumId >= 0)
				 uri = albumArtUriFor(albumId); 
			 else 
				 uri = null;
		 }
		 return uri;
	}
	
	public String getAlbumArtUriString(long albumId) {
		// Null exactly when getAlbumArtUri returns none, that is for a negative album id.
		Uri uri = getAlbumArtUri(albumId);
		if (uri != null)
			return uri.toString();
		else
			return null;
	}
	/**
	 * @param artistName
	 * @return the albums from this artist
	 */
	public List<AlbumInfo> getAlbumsByArtist(String artistName) {
        // Exact match on the Albums artist column, ordered as in queryAlbums.
        return queryAlbums(MediaStore.Audio.AlbumColumns.ARTIST + "=?", new String[] { artistName });
	}
	/**
	 * @return the albumIdFilter
	 */
	public long getAlbumIdFilter() {
		return albumIdFilter;
	}
	/**
	 * @param uriString
	 * @return the album id of the song, or -1
	 */
	public Long getAlbumIdFromUri(String uriString) {
		// Goes through getSongFromUri, so it may read the file and fills the cache; -1 only when
		// no track was built at all.
		TrackInfo track =  getSongFromUri(uriString);
		if (track != null)
			return track.getAlbumId();
		else
			return -1L;
	}
	/**
	 * @param albumId
	 * @return the URIs of the songs of this album
	 */
	public List getSongsForAlbum(long albumId) {
	    // Same album filter as getSongsByAlbumId, but returns URI strings and only IS_MUSIC rows.
	    return querySongIds(MediaStore.Audio.AudioColumns.ALBUM_ID + "=?", new String[] { String.valueOf(albumId) });
	}
	public Bitmap loadThumbnail(String uriString, int w, int h)  {
		// starting from SDK 29, use the loadThumbnail method
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				// On Q and later the resolver's thumbnail API scales to the requested size; a
				// missing or unreadable thumbnail falls through to null.
				return context.getContentResolver().loadThumbnail(Uri.parse(uriString), new Size(w, h), null);
			} catch (FileNotFoundException e) {
				// No thumbnail found
			} catch (IOException e) {
			}
		} else {
			try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uriString), "r")) {
  	  			// Before Q the file is opened and decoded by BitmapUtils using w and h;
  	  			// try-with-resources closes the descriptor.
  	  			return BitmapUtils.decodeSampledFile(pfd.getFileDescriptor(), w, h);
			} catch (Exception e) {
				AppLog.log("Impossible to load bitmap from " + uriString);
			}
		}
		 return null;
	}
	/**
	 * @param uriString
	 * @return the embedded picture, or null
	 */
	public byte[] getEmbeddedPicture(String uriString) {
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uriString), "r");
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(pfd.getFileDescriptor());
			// Null when the file has no embedded picture; a failure to open or read also ends in
			// null after printing the trace.
			byte[] pic = retriever.getEmbeddedPicture();
			retriever.release();
			pfd.close();
			return pic;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @param id
	 * @return the artist name, or an empty string
	 */
	public String getArtistName(long id) {
        ContentResolver r = context.getContentResolver();
        String[] projection;
        projection =  new String[]{
        			MediaStore.Audio.Artists.ARTIST,
    		};
        String selection = MediaStore.Audio.Artists._ID + "=?";
        // Only the first row is read; an id with no artist row gives an empty string, as does a
        // null cursor.
        Cursor c = r.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selection,
	                new String[]{String.valueOf(id)},
	                artistSortOrder);
    	if (c == null)
    		return "";
    	
      	c.moveToFirst();
    	int    artistIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
    	String artistName;
	    if (!c.isAfterLast()) {
	    	artistName = c.getString(artistIndex);
	    } else {
	    	artistName = "";
	    }
	    c.close();
		return artistName;
	}
	/**
	 * @return the artistIdFilter
	 */
	public long getArtistIdFilter() {
		return artistIdFilter;
	}
}
