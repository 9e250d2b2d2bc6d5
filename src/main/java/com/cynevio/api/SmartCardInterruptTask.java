/*
 * Timer task that stops the SmartCard card thread: it removes the thread's uncaught-exception
 * handler, interrupts the thread, nulls the reference and sets interruptFlag to true.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class SmartCardInterruptTask extends TimerTask {

	final SmartCard smartCard;

	SmartCardInterruptTask(SmartCard smartCard) {
		this.smartCard = smartCard;
	}

	@Override
	public void run() {
		if (SmartCard.help)
			Log.d("Prowess SDK Smartcard",
					"Timer Task to interrupt thread.........");

		smartCard.cardThread.setUncaughtExceptionHandler(null);
		smartCard.cardThread.interrupt();
		smartCard.cardThread = null;
		smartCard.interruptFlag = true;
	}
}
