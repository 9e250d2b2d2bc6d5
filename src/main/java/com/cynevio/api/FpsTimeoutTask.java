package com.cynevio.api;

import android.util.Log;

import java.util.TimerTask;

class FpsTimeoutTask extends TimerTask {

	final FPS fps;

	FpsTimeoutTask(FPS fps) {
		this.fps = fps;
	}

	@Override
	public void run() {
		if (FPS.help)
			Log.d("Prowess SDK FPS",
					"<<<<< <<<< <<< << < Timeout Happened > >> >>> >>>> >>>>>");
		// On timeout this sets the static asyncActive flag, cancels capture and stores FAILURE.
		FPS.asyncActive = true;
		fps.cancelCaptureTimer();
		fps.returnCode = FPS.FAILURE;
	}
}
