/*
 * Timer task for a BaudChange response timeout: it sets the static timedOut flag, which all
 * instances share, then calls cancelResponseTimer on its own instance.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class BaudChangeTimeoutTask extends TimerTask {

	final BaudChange baudChange;

	BaudChangeTimeoutTask(BaudChange baudChange) {
		this.baudChange = baudChange;
	}

	@Override
	public void run() {
		if (BaudChange.help)
			Log.d("Prowess SDK Communication",
					"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
		BaudChange.timedOut = true;
		baudChange.cancelResponseTimer();
	}
}
