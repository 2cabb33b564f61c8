/*
 * Plain holder for one album's name, artist, id and art URI string, filled from Albums rows by
 * MusicQuery.readAlbum.
 */
package app.music;

public class AlbumInfo {
	
    private String album;
    private String artUri;
    private String artist;
    /**
     * -1 marks an album that was not found or not yet read.
     */
    private long albumId = -1;
    
    public String getAlbum() {
		return album;
	}
	public long getAlbumId() {
		return albumId;
	}
	public String getArtist() {
		return artist;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public void setArtUri(String artUri) {
		this.artUri = artUri;
	}
	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
}
