package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class MagCardTimeoutTask extends TimerTask {

	final MagCard magCard;

	MagCardTimeoutTask(MagCard magCard) {
		this.magCard = magCard;
	}

	@Override
	public void run() {
		if (MagCard.help)
			Log.d(MagCard.TAG,
					"Timer Task to interrupt thread.........");

		// Assumes waitThread is set; it stops and clears it, then records MAG_TIME_OUT.
		magCard.waitThread.setUncaughtExceptionHandler(null);
		magCard.waitThread.interrupt();
		magCard.waitThread = null;
		magCard.timedOut = true;
		magCard.returnCode = MagCard.MAG_TIME_OUT;

	}

}
