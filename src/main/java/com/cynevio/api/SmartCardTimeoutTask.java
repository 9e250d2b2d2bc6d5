/*
 * Timer task for a SmartCard timeout: it only sets timedOut and a returnCode of -1 on its
 * instance, without interrupting any thread.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class SmartCardTimeoutTask extends TimerTask {

	final SmartCard smartCard;

	SmartCardTimeoutTask(SmartCard smartCard) {
		this.smartCard = smartCard;
	}

	@Override
	public void run() {
		if (SmartCard.help)
			Log.d("Prowess SDK Smartcard",
					"Timeout Happened..........!");
		smartCard.timedOut = true;
		smartCard.returnCode = -1;
	}
}
