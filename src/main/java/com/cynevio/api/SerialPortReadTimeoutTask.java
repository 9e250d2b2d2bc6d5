/*
 * Timer task that startReadTimer schedules to run after readTimeout ms. It interrupts the
 * AvailabilityWaitThread and nulls the reference. It then sets timedOut and SP_TIME_OUT, so the
 * wait loops in bReadBinaryData and stScanBarCode return null on their next check.
 */
package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

/**
 * @exclude
 */
class SerialPortReadTimeoutTask extends TimerTask {

	final SerialPort serialPort;

	SerialPortReadTimeoutTask(SerialPort serialPort) {
		this.serialPort = serialPort;
	}

	@Override
	public void run() {
		if (SerialPort.help)
			Log.d("Prowess SDK SerialPort",
					"Timer Task to interrupt thread.........");

		serialPort.availabilityThread.setUncaughtExceptionHandler(null);
		serialPort.availabilityThread.interrupt();
		serialPort.availabilityThread = null;
		serialPort.timedOut = true;
		serialPort.returnCode = SerialPort.SP_TIME_OUT;
	}
}
