/*
 * Timer task that startJunkTimer schedules to run after junkTimeout ms. It interrupts the
 * JunkReaderThread, which catches the interrupt and exits. It then nulls serialPort.junkThread and
 * sets junkFlushed, and that flag ends the 50 ms polling loop in flushJunkData.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class SerialPortJunkTimeoutTask extends TimerTask {

	final SerialPort serialPort;

	SerialPortJunkTimeoutTask(SerialPort serialPort) {
		this.serialPort = serialPort;
	}

	@Override
	public void run() {
		if (SerialPort.help)
			Log.d("Prowess SDK SerialPort",
					"Timer Task to interrupt thread.........");

		serialPort.junkThread.setUncaughtExceptionHandler(null);
		serialPort.junkThread.interrupt();
		serialPort.junkThread = null;
		serialPort.junkFlushed = true;

	}
}
