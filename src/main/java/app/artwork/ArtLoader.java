/*
 * Loads cover art for the rows of a ListView on one background HandlerThread that all instances
 * share. Scroll events, data changes and a preference change all lead to a debounced refresh on
 * the main thread. That refresh stops any running pass and then posts a RangeLoadTask. The task
 * resolves a key for each visible row through keyAt and decodes its drawable, then looks ahead to
 * collect keys for rows below and above. keyByPosition maps a row position to a key; drawableCache
 * maps a key to its drawable; artBytesCache holds embedded picture bytes for the current pass. The
 * loading and stopRequested flags coordinate the two threads, and attach must run before any pass,
 * since it sets listView and repository.
 */
package app.artwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;

import app.music.MusicQuery;

import com.evvitro.loudplayer.R;
import com.evvitro.loudplayer.main.BasePlayerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ArtLoader extends DataSetObserver implements OnSharedPreferenceChangeListener {
	/**
	 * Static and created by the first constructor call, so every loader posts to the same thread.
	 */
	private static HandlerThread loaderThread;
	private static Handler loaderHandler;
	/**
	 * DeferredTask handles messages on the main looper, so this runs on the UI thread. If a pass
	 * is running it asks it to stop and polls up to 200 times at 5 ms (about one second), then
	 * starts a new pass whether or not the old one ended.
	 */
	private final DeferredTask refreshDebouncer = new DeferredTask(new Runnable() {
		public void run() {
			AppLog.log("Refresh call "+loading.get()+" "+scrolling.get());
			if (loading.get()) {
				stopRequested.set(true);
				int waits=0;
				while (loading.get() && waits<200) {
					try {
						waits++;
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
				AppLog.log("refresh killed "+waits);
			}
			// Cleared before posting so the new pass is not stopped at once; loading stays true
			// until finishLoading.
			stopRequested.set(false);
			loading.set(true);
			loaderHandler.post(new RangeLoadTask());
		}
	}, 100);
	private MusicQuery repository;
	protected ListView listView;
	private final List observers = new ArrayList();
	private OnScrollListener scrollListener;
	private final AtomicBoolean scrolling = new AtomicBoolean(false);
	private final AtomicBoolean stopRequested = new AtomicBoolean(false);
	/**
	 * Integer row position to String key. A key starting with "@" names a track whose embedded
	 * picture is used; any other key is an art URI.
	 */
	private final ConcurrentHashMap keyByPosition = new ConcurrentHashMap();
	/**
	 * Key to BitmapDrawable, bounded in getDrawable by clearing the whole map once it holds more
	 * than 50 entries.
	 */
	private final ConcurrentHashMap drawableCache = new ConcurrentHashMap();
	/**
	 * "@" key to raw picture bytes, filled by loadRange and emptied at the start of each
	 * RangeLoadTask.
	 */
	private final ConcurrentHashMap artBytesCache = new ConcurrentHashMap();
	private boolean greyCover;
	/**
	 * First visible position that last triggered a refresh; set to -1 while scrolling so the next
	 * check always counts as a change.
	 */
	private long lastPosition = -1L;
	private final AtomicBoolean loading = new AtomicBoolean(false);
	private Context context;

	public ArtLoader(boolean greyscale) {
		if (loaderThread == null) {
			loaderThread = new HandlerThread("Art Thread");
			loaderThread.start();
			loaderHandler = new Handler(loaderThread.getLooper());
		}
		greyCover = greyscale;
	}

	/**
	 * For an "@" key, bytes must already be in artBytesCache; missing bytes give a null bitmap and
	 * so a null result. Other keys load an 80x80 thumbnail and fall back to the default cover,
	 * which is then cached like any art. An exception returns null, so nothing is cached and a
	 * later pass can retry.
	 */
	private BitmapDrawable loadDrawable(String pathOrUri) {
		if (pathOrUri.startsWith("@")) {
			return this.toDrawable(BitmapUtils.decodeBitmap((byte[])artBytesCache.get(pathOrUri), 80, 80));
		} else {
			try {
				Bitmap bitmap = repository.loadThumbnail(pathOrUri, 80, 80);
				return bitmap == null?new BitmapDrawable(listView.getResources(), BasePlayerService.defaultCover):this.toDrawable(bitmap);
			} catch (Exception e) {
				AppLog.log("Impossible to load art from " + pathOrUri);
				return null;
			}
		}
	}

	/**
	 * Only requests a stop; a running pass may still write into the cleared maps.
	 */
	public void clearCache() {
		this.cancelLoading();
		drawableCache.clear();
		keyByPosition.clear();
		AppLog.log("ArtLoader cleared");
	}

	/**
	 * A greyscale copy replaces the bitmap. The original is recycled only when applyGreyscale
	 * returned a different bitmap, since a mutable source is drawn over in place.
	 */
	BitmapDrawable toDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		} else {
			if (greyCover) {
				Bitmap greyBitmap = BitmapUtils.applyGreyscale(bitmap, context);
				if (bitmap != greyBitmap) {
					bitmap.recycle();
					bitmap = greyBitmap;
				}
			}

			return new RecyclingBitmapDrawable(listView.getResources(), bitmap);
		}
	}

	/**
	 * With loadNow true (loader thread) a missing drawable is decoded and cached. With loadNow
	 * false (UI thread) it returns null and schedules a refresh in 200 ms, so decoding never
	 * happens on the caller.
	 */
	public Drawable getDrawable(int position, boolean loadNow) {
		String path = (String) keyByPosition.get(Integer.valueOf(position));
		if (path != null && !path.isEmpty()) {
			BitmapDrawable drawable = (BitmapDrawable) drawableCache.get(path);
			if (drawable == null) {
				if (loadNow) {
					drawable = this.loadDrawable(path);
					if (drawable != null) {
						// The cache holds at most 51 entries: at 51 the next insert clears it
						// first.
						if (drawableCache.size() > 50) {
							drawableCache.clear();
						}

						drawableCache.put(path, drawable);
					}
				} else {
					this.refreshDelayed(200);
				}
			}

			return drawable;
		} else {
			return null;
		}
	}

	/**
	 * Walks from start to end inclusive, in either direction. A position with no key gets one from
	 * keyAt, with an optional sleep per lookup. A position that already has a key gets its
	 * drawable decoded when cache is true, so a newly found key is decoded only on a later pass.
	 * Returns the count of new keys, returning early once it exceeds maxNewKeys (20 gives 21).
	 * Returns -1 if stopped.
	 */
	int loadRange(int start, int end, long delayMillis, int maxNewKeys,
			boolean cache) {
		int direction = 1;
		if (start > end) {
			direction = -1;
		}

		int count = 0;

		while (!stopRequested.get()) {
			String path = (String) keyByPosition.get(Integer.valueOf(start));
			// Fetches the embedded bytes before getDrawable below decodes them in the same
			// iteration.
			if (path != null && path.startsWith("@") && cache && artBytesCache.get(path) == null) {
				byte[] pictureBytes = repository.getEmbeddedPicture(path.substring(1));
				if (pictureBytes != null) {
					artBytesCache.put(path, pictureBytes);
				}
			}
			if (path == null) {
				path = this.keyAt(start);
				if (delayMillis > 0L) {
					SystemClock.sleep(delayMillis);
				}

				if (path != null) {
					keyByPosition.put(Integer.valueOf(start), path);
					++count;
					if (count > maxNewKeys) {
						return count;
					}
				}
			} else if (cache) {
				this.getDrawable(start, true);
			}

			if (start == end) {
				return count;
			}

			start += direction;
		}

		// Resets the flag so a stop request ends only this pass.
		stopRequested.set(false);
		return -1;
	}

	/**
	 * Forwards data changes to the adapter's registered observers, such as the ListView.
	 */
	void notifyObservers() {
		Iterator iterator = observers.iterator();

		while (iterator.hasNext()) {
			DataSetObserver o = (DataSetObserver) iterator.next();
			o.onChanged();
		}

	}

	/**
	 * Row positions may now point at other tracks, so all position keys are dropped and a pass is
	 * scheduled.
	 */
	public void onChanged() {
		super.onChanged();
		this.reset();
	}

	/**
	 * Acts only when the stored value differs. The cache is cleared before the flag flips so no
	 * drawable in the old style survives.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (AppLog.areEqual(key, "grey_cover")) {
			boolean setting = prefs.getBoolean("grey_cover", false);
			if (this.greyCover != setting) {
				this.clearCache();
				this.greyCover = setting;
				this.refresh();
			}
		}

	}

	/**
	 * Clearing scrolling lets the queued VisibleIconUpdaters apply icons; the debouncer's default
	 * delay is 100 ms.
	 */
	public void refresh() {
		AppLog.log("Scroll refresh");
		scrolling.set(false);
		refreshDebouncer.schedule();
	}

	public void refreshDelayed(long millis) {
		AppLog.log("Scroll refresh");
		scrolling.set(false);
		refreshDebouncer.scheduleAfter(millis);
	}

	/**
	 * Called from the loader thread, so each child's update is posted to the view's thread.
	 */
	public void updateVisibleIcons() {
		int limit = listView.getChildCount();
		AppLog.log("Scroll refresh icon " + limit);

		for (int i = 0; i < limit; ++i) {
			listView.post(new VisibleIconUpdater(i));
		}

	}

	public void reset() {
		this.cancelLoading();
		keyByPosition.clear();
		this.refresh();
	}

	/**
	 * Skips itself so notifyObservers never calls this loader's own onChanged and resets it.
	 */
	public void addObserver(DataSetObserver observer) {
		if (observer != this) {
			observers.add(observer);
		}

	}

	/**
	 * Sets the view, context and repository that every pass needs, and chains any listener given
	 * to setScrollListener. The first pass starts after 1500 ms.
	 */
	public void attach(ListView listView) {
		this.listView = listView;
		context = listView.getContext();
		repository = new MusicQuery(context);
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
		listView.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView absListView, int firstVisible, int visibleCount,
					int totalItems) {
				if (scrollListener != null) {
					scrollListener.onScroll(absListView, firstVisible, visibleCount, totalItems);
				}

				// Outside touch or fling scrolling, a change of first visible row, as from a
				// programmatic jump, triggers a refresh.
				if (!scrolling.get() && firstVisible != lastPosition) {
					lastPosition = firstVisible;
					AppLog.log("Scroll " + lastPosition);
					refresh();
				}

			}

			// Idle compares the settled first row with the last one loaded. Any other state marks
			// scrolling, which makes VisibleIconUpdater skip, and resets lastPosition so the next
			// idle always refreshes.
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					int position = ArtLoader.this.listView.getFirstVisiblePosition();
					AppLog.log("Scroll idle " + position + " vs " + lastPosition);
					if (position != lastPosition) {
						lastPosition = position;
						refresh();
					}
				} else {
					AppLog.log("Scroll set " + scrollState);
					lastPosition = -1L;
					scrolling.set(true);
				}

				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(absListView, scrollState);
				}

			}
		});
		this.refreshDelayed(1500);
	}

	public void setScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Returns the key for a row, or null if there is none; runs on the loader thread.
	 */
	protected abstract String keyAt(int position);

	void finishLoading() {
		AppLog.log("Thread ArtLoader Off");
		loading.set(false);
	}

	/**
	 * Sets the flag only while a pass runs, so a stale flag cannot stop the next pass.
	 */
	public void cancelLoading() {
		if (loading.get()) {
			AppLog.log("Scroll stop loading");
			stopRequested.set(true);
		}

	}

	public void removeObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Holds a child index, not an adapter position; the adapter position comes from the icon's
	 * tag, set in getView.
	 */
	class VisibleIconUpdater implements Runnable {
		private final int position;

		VisibleIconUpdater(int position) {
			this.position = position;
		}

		public void run() {
			if (scrolling.get()) {
				return;
			}

			View v = listView.getChildAt(position);
			if (v == null) {
				return;
			}

			ImageView icon = v.findViewById(R.id.trackArt);
			int itemPosition = (Integer)icon.getTag();
			// loadNow false: a drawable that is still missing schedules another refresh instead of
			// being decoded here.
			Drawable drawable = ArtLoader.this.getDrawable(itemPosition, false);
			if (drawable != null) {
				icon.setImageDrawable(drawable);
			}

		}
	}

	private class RangeLoadTask implements Runnable {
		private RangeLoadTask() {
		}

		public void run() {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			// Extends one row past the last visible row when one exists: rows 10 to 17 of 100 give
			// end 18.
			int end = last < listView.getCount() - 1 ? last + 1 : last;

			AppLog.log("Thread ArtLoader On "+first+" to "+end);
			artBytesCache.clear();
			if (first < 0 || end < 0) {
				finishLoading();
				return;
			}

			// Visible rows come first: at most 1000 new keys, no delay, with decoding. Any result
			// of 0 or more updates the icons; -1 means stopped.
			int loaded = ArtLoader.this.loadRange(first, end, 0L, 1000, true);
			if (loaded >= 0) {
				ArtLoader.this.updateVisibleIcons();
			} else if (loaded == -1) {
				ArtLoader.this.finishLoading();
				return;
			}

			// Prefetches keys below, 100 ms apart, up to 21 new keys, without decoding; a stop
			// ends the pass.
			if (end < listView.getCount() - 1 && ArtLoader.this.loadRange(end + 1, listView.getCount() - 1, 100L, 20, false) == -1) {
				ArtLoader.this.finishLoading();
				return;
			}

			if (first > 0) {
				// Then walks upward toward row 0 with the same limits.
				ArtLoader.this.loadRange(first - 1, 0, 100L, 20, false);
			}

			ArtLoader.this.finishLoading();
		}
	}
}
