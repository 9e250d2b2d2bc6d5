/*
 * Timer task that ends the BaudChange junk thread: it clears the thread's uncaught-exception
 * handler, interrupts the thread, drops the reference and sets junkDone to true.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class BaudChangeInterruptTask extends TimerTask {

	final BaudChange baudChange;

	BaudChangeInterruptTask(BaudChange baudChange) {
		this.baudChange = baudChange;
	}

	@Override
	public void run() {
		if (BaudChange.help)
			Log.d("Prowess SDK Communication",
					"Timer Task to interrupt thread.........");

		baudChange.junkThread.setUncaughtExceptionHandler(null);
		baudChange.junkThread.interrupt();
		baudChange.junkThread = null;
		baudChange.junkDone = true;

	}

}
