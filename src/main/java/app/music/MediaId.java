/*
 * Encodes and decodes the string ids of browse-tree and playback items in the form "prefix:id",
 * followed by ":key=value" options. The parsing constructor maps the prefix to a MediaType and
 * sets the main id. It also copies that id into the matching albumId, artistId, playlistId or
 * genreId field, then applies the options. toString writes the same form, leaving out any id that
 * is -1 and any unset shuffle mode. The type-only constructor and setShuffle build ids for output.
 */
package app.music;

import com.evvitro.loudplayer.main.BasePlayerService;

public class MediaId {

	private long id;
	private long artistId;
	private long albumId;
	private long playlistId;
	private long genreId;
	private MediaType type;

	/**
	 * A shuffle mode that was never set reads as OFF, so callers never get null.
	 */
	public BasePlayerService.ShuffleMode getShuffle() {
		return shuffle == null ? BasePlayerService.ShuffleMode.OFF: shuffle;
	}

	/**
	 * Stays null unless an "rnd" option or setShuffle supplies it. When null, toString leaves out
	 * the "rnd" part.
	 */
	private BasePlayerService.ShuffleMode shuffle;

	// Parses "prefix:id" optionally followed by ":key=value" parts
	public MediaId(String s) {
		// Starts as ROOT with every id at -1. An input with fewer than two parts, such as "root",
		// is left exactly like that.
		this(MediaType.ROOT);
		int j;
		long parsedId;
		String[] parts = s.split(":");

		// When an input has two or more parts and an unknown prefix, the type stays ROOT but the
		// numeric id is still parsed.
		if (parts.length < 2) return;

		if (parts[0].equals("root")) this.type = MediaType.ROOT;
		if (parts[0].equals("lib")) this.type = MediaType.LIBRARY;
		if (parts[0].equals("art")) this.type = MediaType.ARTIST;
		if (parts[0].equals("alb")) this.type = MediaType.ALBUM;
		if (parts[0].equals("sng")) this.type = MediaType.SONG;
		if (parts[0].equals("rad")) this.type = MediaType.RADIO;
		if (parts[0].equals("ply")) this.type = MediaType.PLAYLIST;
		if (parts[0].equals("plc")) this.type = MediaType.PLAYLIST_CONTENT;
		if (parts[0].equals("hst")) this.type = MediaType.HISTORY;
		if (parts[0].equals("hsc")) this.type = MediaType.HISTORY_CONTENT;
		if (parts[0].equals("gnr")) this.type = MediaType.GENRE;
		if (parts[0].equals("lst")) this.type = MediaType.LAST_ADDED;
		albumId = artistId = playlistId = genreId = -1;

		// A non-numeric id part throws NumberFormatException from Long.parseLong.
		parsedId = Long.parseLong(parts[1]);
		id = parsedId;
		// The main id also fills the matching typed field. Example: "alb:42" sets id 42 and
		// albumId 42, and toString then writes "alb:42:alb=42", which parses back to the same
		// values.
		if (type == MediaType.ALBUM) albumId = parsedId;
		else if (type == MediaType.PLAYLIST) playlistId = parsedId;
		else if (type == MediaType.ARTIST) artistId = parsedId;
		else if (type == MediaType.GENRE) genreId = parsedId;
		// Options are applied left to right, so a repeated key keeps its last value and can
		// override the id copied from the main part. Unknown keys are ignored. A known key without
		// "=" throws when it reaches option[1].
		for(j = 2; parts.length > j; j++) {
			String[] option = parts[j].split("=");
			if (option[0].equals("alb")) albumId = Long.parseLong(option[1]);
			else if (option[0].equals("art")) artistId = Long.parseLong(option[1]);
			else if (option[0].equals("ply")) playlistId = Long.parseLong(option[1]);
			else if (option[0].equals("gnr")) genreId = Long.parseLong(option[1]);
			else if (option[0].equals("rnd")) shuffle = BasePlayerService.ShuffleMode.valueOf(option[1]);
		}
	}

	public long getId() {
		return id;
	}

	public long getAlbumId() {
		return albumId;
	}

	public long getArtistId() {
		return artistId;
	}

	public long getGenreId() {
		return genreId;
	}

	public long getPlaylistId() {
		return playlistId;
	}

	public MediaType getType() {
		return type;
	}

	public MediaId setShuffle(BasePlayerService.ShuffleMode shuffle) {
		this.shuffle = shuffle;
		return this;
	}

	public enum MediaType {
		ROOT,
		LIBRARY,
		ARTIST,
		ALBUM,
		SONG,
		RADIO,
		PLAYLIST,
		PLAYLIST_CONTENT,
		HISTORY,
		HISTORY_CONTENT,
		GENRE,
		LAST_ADDED
	}

	/**
	 * Gives the inverse of the prefix checks in the parsing constructor, so toString output parses
	 * back to the same type.
	 */
	String toPrefix() {
		switch(type) {
			case ARTIST: return "art";
			case ALBUM: return "alb";
			case PLAYLIST: return "ply";
			case PLAYLIST_CONTENT: return "plc";
			case HISTORY: return "hst";
			case HISTORY_CONTENT: return "hsc";
			case SONG: return "sng";
			case GENRE: return "gnr";
			case LAST_ADDED: return "lst";
			case ROOT: return "root";
			case LIBRARY: return "lib";
			case RADIO: return "rad";
		}
		return null;
	}

	@Override
	public String toString() {
		// Example: an ARTIST id 7 with no other fields set gives "art:7:art=7". A type-only
		// LIBRARY id gives "lib:-1".
		String s = toPrefix() + ":" + id;
		if (albumId != -1) s += ":alb=" + albumId;
		if (artistId != -1) s += ":art=" + artistId;
		if (playlistId != -1) s += ":ply=" + playlistId;
		if (genreId != -1) s += ":gnr="+genreId;
		if (shuffle != null) s += ":rnd="+shuffle.toString();
		return s;
	}

	public MediaId(MediaType type) {
		this.type = type;
		this.id = this.artistId = this.albumId = this.playlistId= this.genreId = -1;
	}

}
