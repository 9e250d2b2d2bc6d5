/*
 * Timer task that stops the Setup junk thread: it clears the thread's uncaught-exception handler,
 * interrupts the thread, nulls the reference and sets junkFlushed to true.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class SetupInterruptTask extends TimerTask {

	final Setup setup;

	SetupInterruptTask(Setup setup) {
		this.setup = setup;
	}

	@Override
	public void run() {
		if (Setup.help)
			Log.d("Prowess SDK Setup",
					"Timer Task to interrupt thread.........");

		setup.junkThread.setUncaughtExceptionHandler(null);
		setup.junkThread.interrupt();
		setup.junkThread = null;
		setup.junkFlushed = true;

	}

}
