/*
 * Timer task that stops the MagCard junk thread: it clears the thread's uncaught-exception
 * handler, interrupts the thread, nulls the reference and sets junkFlushed, logging under
 * MagCard.TAG.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class MagCardInterruptTask extends TimerTask {

	final MagCard magCard;

	MagCardInterruptTask(MagCard magCard) {
		this.magCard = magCard;
	}

	@Override
	public void run() {
		if (MagCard.help)
			Log.d(MagCard.TAG,
					"Timer Task to interrupt thread.........");

		magCard.junkThread.setUncaughtExceptionHandler(null);
		magCard.junkThread.interrupt();
		magCard.junkThread = null;
		magCard.junkFlushed = true;

	}

}
