/*
 * List adapter that shows the tracks of an AudioPlayer playlist with their cover art. items holds
 * file paths copied from the player by reloadItems. A KeyedArtLoader reads those paths under the
 * items lock to resolve art keys on its thread. attach registers a local broadcast receiver. On a
 * content-changed status it reloads items on the main thread, clears the art cache and tells the
 * content listener. Data-set observers are stored in the art loader and reached through
 * notifyDataChanged.
 */
package app.artwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvitro.acsp.OptiPlayer;
import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.BasePlayerService;

import java.util.ArrayList;
import java.util.List;

import app.music.MusicQuery;
import app.music.TrackInfo;
import app.playback.session.AudioPlayer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ArtworkListAdapter implements ListAdapter {
	private final MusicQuery repository;
	private final AudioPlayer playlist;
	private final ArtLoader artLoader;
	private Context context;
	/**
	 * Track paths; reloadItems and the loader thread's trackKeyAt both lock on this list.
	 */
	List items = new ArrayList();
	private ContentChangedListener contentListener = null;

	public boolean areAllItemsEnabled() {
		return true;
	}

	public void clearArtCache() {
		artLoader.clearCache();
	}

	/**
	 * A null context marks the adapter as detached, which lets a later attach register again.
	 */
	public void detach() {
		if (context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			context = null;
			contentListener = null;
			AppLog.log("Detaching ListView");
		}

	}

	public void notifyDataChanged() {
		artLoader.notifyObservers();
	}

	/**
	 * Notifies observers after releasing the lock, so observer callbacks never run while holding
	 * it.
	 */
	void reloadItems() {
		synchronized (items) {
			items.clear();

			for (int i = 0; i < playlist.getFilesCount(); ++i) {
				items.add(playlist.getFilePath(i));
			}
		}

		notifyDataChanged();
	}

	/**
	 * Only the content-changed status is handled. The work is posted to the main looper, where the
	 * list and the adapter's views are updated.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (OptiPlayer.Status.swigToEnum(intent.getIntExtra("STATUS_VALUE",0))
					.equals(OptiPlayer.Status.CONTENT_CHANGED)) {
				(new Handler(Looper.getMainLooper())).post(new Runnable() {
					public void run() {
						AppLog.log("Dataset notified");
						reloadItems();
						artLoader.clearCache();
						if (contentListener != null) {
							contentListener.onContentChanged();
						}

					}
				});
			}

		}
	};

	public void refreshArt() {
		artLoader.refresh();
	}

	/**
	 * Positions past the end of items give null, which loadRange treats as a row with no key.
	 */
	public ArtworkListAdapter(AudioPlayer playlist, MusicQuery repository, boolean greyscale) {
		this.playlist = playlist;
		this.repository = repository;
		this.artLoader = new KeyedArtLoader(greyscale, repository) {
			@Override
			protected String trackKeyAt(int position) {
				synchronized (items) {
					return position >= items.size() ? null : (String) items.get(position);
				}
			}
		};
		// Filled here so getCount is valid before attach.
		this.reloadItems();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * The convert view is reused when given. getDrawable with loadNow false never decodes here: it
	 * returns a drawable only if cached, and otherwise the default cover shows until the loader's
	 * icon update.
	 */
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row2, parent,
					false);
		}

		boolean current = position == playlist.getCurrentFileIndex();
		String path = (String) items.get(position);
		TrackInfo song = repository.getSongFromUri(path);
		if (song != null) {
			((TextView) v.findViewById(R.id.trackTitle)).setText(song.getTitle());
			((TextView) v.findViewById(R.id.trackArtist)).setText(song.getArtist());
			((TextView) v.findViewById(R.id.trackAlbum)).setText(song.getAlbum());
		} else {
			((TextView) v.findViewById(R.id.trackTitle)).setText(null);
			((TextView) v.findViewById(R.id.trackArtist)).setText(null);
			((TextView) v.findViewById(R.id.trackAlbum)).setText(null);
		}

		ImageView artView = v.findViewById(R.id.trackArt);
		Drawable drawable = artLoader.getDrawable(position, false);
		// The tag gives VisibleIconUpdater the adapter position of this reused row.
		artView.setTag(new Integer(position));
		if (drawable != null) {
			artView.setImageDrawable(drawable);
		} else {
			artView.setImageBitmap(BasePlayerService.defaultCover);
		}

		((ImageView) v.findViewById(R.id.currentTrack)).setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Acts only while detached, so repeat calls do not register twice; the loader takes over the
	 * ListView's scroll listener here.
	 */
	public void attach(ListView listView) {
		if (context == null) {
			context = listView.getContext();
			artLoader.attach(listView);
			AppLog.log("Attaching ListView");
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.evvitro.LoudPlayer.AudioPlayer.STATUS_CHANGED"));
		}

	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Stored in the art loader, whose notifyObservers is what notifyDataChanged calls.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		artLoader.addObserver(observer);
	}

	public void setContentListener(ContentChangedListener contentListener) {
		this.contentListener = contentListener;
	}

	/**
	 * Passed to the loader, which owns the ListView's scroll listener and forwards each event to
	 * this one.
	 */
	public void setScrollListener(AbsListView.OnScrollListener scrollListener) {
		artLoader.setScrollListener(scrollListener);
	}

	public void stopArtLoading() {
		artLoader.cancelLoading();
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		artLoader.removeObserver(observer);
	}

	public interface ContentChangedListener {
		void onContentChanged();
	}
}
