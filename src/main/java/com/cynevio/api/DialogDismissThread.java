/*
 * Background thread that dismisses a given dialog about three seconds after it starts, logging
 * before and after when Setup.help is on.
 */
package com.cynevio.api;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.Log;

/**
 * Internal Java Class used for dismissing the Application dialog box after a specific time interval.
 * 
 */
class DialogDismissThread extends Thread {
	final Setup setup;
	private final Dialog dialog;

	DialogDismissThread(Setup setup, Dialog dal) {
		this.setup = setup;
		dialog = dal;
	}

	@Override
	public void run() {

		try {
			if (Setup.help)
				Log.d("Prowess SDK Setup", "Before Sleep 3000");

			// SystemClock.sleep ignores interrupts, so this 3000 ms delay runs in full.
			SystemClock.sleep(3000);
			if (Setup.help)
				Log.d("Prowess SDK Setup", "After Sleep 3000");

			dialog.dismiss();
			if (Setup.help)
				Log.d("Prowess SDK Setup", "Is it done.....!....?");

		} catch (Exception e) {
			// An exception from dismiss is swallowed here and only logged when help is on.
			if (Setup.help) {
				Log.e("Prowess SDK Setup", "Oops EXCEPTION ....!");
				e.printStackTrace();
			}
		}
	}
}
