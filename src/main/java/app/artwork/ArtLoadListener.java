/*
 * Listener interface declaring two no-argument callbacks, onStart and onStop.
 */
package app.artwork;

public interface ArtLoadListener {

	void onStart();

	void onStop();

}
