/*
 * Holds one track's metadata and turns it into a MediaDescriptionCompat for media-session clients.
 * Numeric fields use -1 for "unset". An id of -2 marks a stream, and setStreamUri and setId
 * together keep that marker from being lost. loadMetadata fills text fields from a
 * MediaMetadataRetriever and keeps the current values for keys it does not find.
 */
package app.music;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;

import com.evvitro.loudplayer.R;

public class TrackInfo {

	private String artist, album, title, coverUri, mediaUri;
	/**
	 * -1 means not known. For id, -2 is also used, marking a stream.
	 */
	private long albumId = -1, artistId = -1, duration = -1, id = -1;
	private int trackNumber = -1;

	/**
	 * Copies display metadata only. The target keeps its own id and mediaUri, so a stream's -2
	 * marker and URI survive the copy.
	 */
	public void copyFrom(TrackInfo info) {
		title = info.title;
		album = info.album;
		duration = info.duration;
		artist = info.artist;
		albumId = info.albumId;
		artistId = info.artistId;
		coverUri = info.coverUri;
		trackNumber = info.trackNumber;
	}

	public String getArtist() {
		return artist;
	}

	public long getAlbumId() {
		return albumId;
	}

	public long getArtistId() {
		return artistId;
	}

	public String getCoverUri() {
		return coverUri;
	}

	public String getAlbum() {
		return album;
	}

	public long getDuration() {
		return duration;
	}

	public MediaDescriptionCompat toMediaDescription(Context context) {
		MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

		builder.setTitle(title);
		if (mediaUri != null) builder.setMediaUri(Uri.parse(mediaUri));
		// A known album gets its album-art URI. Otherwise the icon falls back to a bundled vinyl
		// drawable, referenced by numeric resource id.
		if (albumId >= 0) {
			builder.setIconUri(MusicQuery.albumArtUriFor(albumId));
		}
		else {
			builder.setIconUri(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + R.drawable.vinylbw));
		}
		// Null album or artist strings are concatenated as the text "null".
		builder.setSubtitle(album + "-" + artist);
		// Uses the SONG prefix that MediaId parses. A stream therefore yields "sng:-2".
		builder.setMediaId("sng:" + id);

		return builder.build();
	}

	public String getMediaUri() {
		return mediaUri;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getTrackNumber() {
		return trackNumber;
	}

	/**
	 * Only a track with no id, URI or title counts as empty. Having any one of them makes it
	 * non-empty.
	 */
	public boolean isEmpty() {
		return id == -1 && mediaUri == null && title == null;
	}

	// Streams are marked with the id -2
	public boolean isStream() {
		return id == -2;
	}

	/**
	 * Each key overwrites a field only when the retriever returns a value, so earlier values
	 * survive missing tags.
	 */
	public void loadMetadata(MediaMetadataRetriever retriever) {
		String s;

		s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (s != null) title = s;
		s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		if (s != null) album = s;
		s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (s != null) artist = s;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public void setCoverUri(String coverUri) {
		this.coverUri = coverUri;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Setting a stream URI also sets the -2 stream marker that isStream checks.
	 */
	public void setStreamUri(String uri) {
		mediaUri = uri;
		id = -2;
	}

	public void setMediaUri(String mediaUri) {
		this.mediaUri = mediaUri;
	}

	// A stream keeps its id unless a real id is given
	public void setId(long id) {
		// Example: a stream with id -2 ignores setId(-1) but takes setId(5). A non-stream track
		// takes any value, including -1.
		if (id != -1 || this.id != -2) this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}
}
