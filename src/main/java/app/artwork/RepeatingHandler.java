package app.artwork;

import android.os.Handler;

import androidx.collection.SimpleArrayMap;

/**
 * A task is keyed by identity. Posting the same task again replaces the stored runner, and only
 * that one can be removed.
 */
public class RepeatingHandler  extends Handler {

	private SimpleArrayMap callbacks = new SimpleArrayMap();

	/**
	 * Schedules a task for later execution and repeated execution
	 * @param task a task that will be executed on the Handler's thread
	 * @param delayMillis The delay (in milliseconds) until the task is first executed
	 * @param periodMillis The execution period after the initial delay (in milliseconds)
	 */
	public void postRepeating(final Runnable task, long delayMillis, final long periodMillis) {
		Runnable finalRunner = new Runnable() {
			@Override
			public void run() {
				task.run();
				// Reposted after the task returns, so the period counts from the end of each run.
				RepeatingHandler.this.postDelayed(this, periodMillis);
			}
		};
		callbacks.put(task, finalRunner);
		postDelayed(finalRunner, delayMillis);
	}
	public void removeRepeating(Runnable task) {
		Runnable delayedTask = (Runnable) callbacks.remove(task);
		if (delayedTask!=null) {
			removeCallbacks(delayedTask);
		}
	}

}
