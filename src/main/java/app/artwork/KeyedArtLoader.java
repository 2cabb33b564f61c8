/*
 * Resolves a row's art key from its track URI. It uses the album art URI when one is found for the
 * album id, caching it per album, and falls back to "@" plus the track URI. Subclasses supply the
 * track URI through trackKeyAt.
 */
package app.artwork;

import java.util.HashMap;

import app.music.MusicQuery;

public abstract class KeyedArtLoader extends ArtLoader {


	MusicQuery musicQuery;
	HashMap pathCache = new HashMap();
	public KeyedArtLoader(boolean greyscale, MusicQuery repository) {
		super(greyscale);
		musicQuery = repository;
	}
	/**
	 * Clears the whole cache once it holds more than 200 albums.
	 */
	void cachePath(Long albumId, String path) {
		if (pathCache.size()>200) {
			pathCache.clear();
		}
		pathCache.put(albumId, path);
	}
	protected abstract String trackKeyAt(int position);
	@Override
	protected String keyAt(int position) {
		String uri = trackKeyAt(position);
		if (uri == null) {
			return null;
		}
		Long albumId = musicQuery.getAlbumIdFromUri(uri);
		// Negative album ids skip the lookup.
		if (albumId >= 0L) {
			String albumPath = (String) pathCache.get(albumId);
			if (albumPath != null) {
				return albumPath;
			}
			albumPath = musicQuery.getAlbumArtUriString(albumId);
			if (albumPath != null) {
				cachePath(albumId, albumPath);
				return albumPath;
			}
		}
		// no album art: the track's own embedded picture is used
		return "@"+uri;
	}

}
