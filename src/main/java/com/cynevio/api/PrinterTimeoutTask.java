/*
 * Timer task for a Printer timeout: it sets the static timedOut flag, calls stopTimeout on its
 * printer, then stores PR_FAIL as that printer's returnCode.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class PrinterTimeoutTask extends TimerTask {

	final Printer printer;

	PrinterTimeoutTask(Printer printer) {
		this.printer = printer;
	}

	@Override
	public void run() {
		if (Printer.help)
			Log.d("Prowess SDK Printer",
					"<<<<<<<<<<<<<<<<Timeout Happened>>>>>>>>>>>>>>>");
		Printer.timedOut = true;
		printer.stopTimeout();
		printer.returnCode = Printer.PR_FAIL;
	}
}
