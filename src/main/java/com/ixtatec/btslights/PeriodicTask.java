/*
 * Repeats a body on the main thread through a Handler tied to the main Looper.
 */
package com.ixtatec.btslights;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a body every intervalMillis on the main thread. The owner starts it by posting runnable
 * to handler and setting running; runnable then posts itself again after each run while running
 * holds. The owner stops it by removing runnable's callbacks and clearing running.
 */
public class PeriodicTask {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable runnable;
	long intervalMillis = 500;

	public PeriodicTask(final Runnable body) {
		runnable = new Runnable() {
			@Override
			public void run() {
				body.run();
				// Checked after the body, so clearing running, even from inside the body, stops
				// the repeat after the current run.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
