/*
 * Static helpers used across the app: logging under one tag, time and duration formatting, a
 * foreground-service check, null-safe comparisons and single-column content resolver lookups. The
 * three uri getters all go through queryString. It reads the first row of one column and turns any
 * failure into null after logging it.
 */
package app.artwork;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class AppLog {
	private static final String TAG = "LoudPlayer";

	public static void log(String message) {
		// String.valueOf turns a null message into the text "null", so Log.i always gets a string.
		Log.i(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	/** Formats a time in seconds as m:ss, --:-- when there is none. */
	public static String formatTime(double seconds) {
		// The negated comparison also catches NaN, because NaN > 0 is false; zero and negative
		// values give --:-- as well.
		if (!(seconds > 0))
			return "--:--";
		// The cast drops the fraction: 125.9 becomes 125, which is formatted as 2:05.
		long total = (long) seconds;
		return String.format("%d:%02d", total / 60, total % 60);
	}

	/** Formats a duration in seconds as [h:]mm:ss. */
	public static String formatDuration(long seconds) {
		// Hours appear only from 3600 seconds on: 3725 gives 1:02:05, and 65 gives 01:05.
		return DateUtils.formatElapsedTime(seconds);
	}

	/** Whether the given service is running in the foreground. */
	public static boolean isServiceRunning(Context context, Class serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// Integer.MAX_VALUE asks for every running service, with no cap on the list.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : services) {
			// Matching is by fully qualified class name; the first match decides, so a running
			// background service yields false.
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return service.foreground;
			}
		}
		return false;
	}

	/** Null-safe equality. */
	public static boolean areEqual(Object a, Object b) {
		// Two nulls count as equal; a null and a non-null never do.
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Display name of the content behind this uri, or null. */
	public static String getFileName(Context context, Uri uri) {
		return queryString(context, uri, OpenableColumns.DISPLAY_NAME);
	}

	/** MediaStore modification date (seconds) of this uri, or null. */
	public static Long getDateModified(Context context, Uri uri) {
		String value = queryString(context, uri, MediaStore.MediaColumns.DATE_MODIFIED);
		try {
			// The column is read as text and parsed here, so unparsable text gives null instead of
			// an exception.
			return value == null ? null : Long.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** MediaStore duration (milliseconds) of this uri, or null. */
	public static String getDuration(Context context, Uri uri) {
		return queryString(context, uri, MediaStore.Audio.AudioColumns.DURATION);
	}

	public static List<String> toSongList(String song) {
		List<String> list = new ArrayList<>();
		list.add(song);
		return list;
	}

	/**
	 * Projects only the requested column and passes no selection or sort order.
	 */
	private static String queryString(Context context, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
			// Only the first row counts; an empty cursor or an SQL NULL in that column falls
			// through to null.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// Any exception from the query or the read is logged and swallowed, and the method
			// still returns null.
			log("Cannot read " + column + " of " + uri);
		} finally {
			// The finally block closes the cursor on every path, including the early return of a
			// value.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
