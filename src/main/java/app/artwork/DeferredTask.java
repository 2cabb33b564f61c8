/*
 * Debounces a task on the main looper. Each schedule call bumps token and sends a message carrying
 * it. The handler runs the task only for the message matching the latest token. So calls at 0 ms
 * and 50 ms with a 100 ms delay send tokens 1 and 2, and only token 2's message runs the task, at
 * 150 ms.
 */
package app.artwork;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DeferredTask {
	private final Handler handler;
	protected final Runnable task;
	private final long delayMillis;

	private int token = 0;
	private Runnable pendingTask = null;

	public DeferredTask(final Runnable task, long millis) {
		this.task = task;
		this.delayMillis = millis;
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// only the most recently scheduled message runs the task
				if (msg.what == token) {
					AppLog.log("Deffered Last=" + token);
					task.run();
					if (pendingTask!=null) {
						pendingTask.run();
					}
				}
			}
		};
	}

	/**
	 * Makes every queued message stale.
	 */
	public void cancelPending() {
		token++;
	}


	public void schedule() {
		token++;
		AppLog.log("Deffered exec="+token+" timeout ="+delayMillis);
		handler.sendEmptyMessageDelayed(token, delayMillis);
	}
	/**
	 * Same as schedule, with a per-call delay instead of the fixed one.
	 */
	public void scheduleAfter(long delayMillis) {
		token++;
		AppLog.log("Deffered exec="+token);
		handler.sendEmptyMessageDelayed(token, delayMillis);
	}
}
