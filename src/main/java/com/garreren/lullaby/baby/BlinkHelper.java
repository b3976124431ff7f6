package com.garreren.lullaby.baby;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started (e.g. to blink a text).
 */
final class BlinkHelper implements Runnable {

	static final long INTERVAL_MS = 500;

	private final Runnable task;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	BlinkHelper(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts the ticks; a started helper keeps its pace.
	 */
	void start() {
		if (!started) {
			started = true;
			handler.postDelayed(this, INTERVAL_MS);
		}
	}

	void stop() {
		started = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (started) {
			task.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	}
}
