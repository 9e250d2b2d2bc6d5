package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class SetupTimeoutTask extends TimerTask {
	final Setup setup;

	SetupTimeoutTask(Setup setup) {
		this.setup = setup;
	}

	@Override
	public void run() {
		if (Setup.help)
			Log.d("Prowess SDK Setup",
					"<<<<<<<<<<<<<<<< Timeout Happened >>>>>>>>>>>>>>>");
		// Sets the static responseTimedOut flag, which all instances share, before cancelling the
		// response timer.
		Setup.responseTimedOut = true;
		setup.cancelResponseTimer();
	}
}
