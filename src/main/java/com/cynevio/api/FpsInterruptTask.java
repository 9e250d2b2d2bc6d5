/*
 * Timer task that stops the FPS junk thread: it clears the thread's uncaught-exception handler,
 * interrupts the thread, nulls the reference and sets junkFlushed to true.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class FpsInterruptTask extends TimerTask {

	final FPS fps;

	FpsInterruptTask(FPS fps) {
		this.fps = fps;
	}

	@Override
	public void run() {
		if (FPS.help)
			Log.d("Prowess SDK FPS",
					"Timer Task to interrupt thread.........");

		fps.junkThread.setUncaughtExceptionHandler(null);
		fps.junkThread.interrupt();
		fps.junkThread = null;
		fps.junkFlushed = true;

	}

}
