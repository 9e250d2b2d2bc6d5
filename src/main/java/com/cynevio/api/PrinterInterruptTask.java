/*
 * Timer task that stops the Printer junk thread: it clears the thread's uncaught-exception
 * handler, interrupts the thread, nulls the reference and sets junkFlushed to true.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class PrinterInterruptTask extends TimerTask {

	final Printer printer;

	PrinterInterruptTask(Printer printer) {
		this.printer = printer;
	}

	@Override
	public void run() {
		if (Printer.help)
			Log.d("Prowess SDK Printer",
					"Timer Task to interrupt thread.........");

		printer.junkThread.setUncaughtExceptionHandler(null);
		printer.junkThread.interrupt();
		printer.junkThread = null;
		printer.junkFlushed = true;

	}

}
