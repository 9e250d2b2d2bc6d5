/*
 * Activates the SDK in onCreate with the bundled licence, then drives each peripheral class once
 * and logs each result under TAG. Every peripheral object shares the one Setup and the same pair
 * of terminal streams, so activation has to come first. An exception from activation or from any
 * peripheral call is caught and logged as a single error, and the calls after it are skipped.
 */
package com.cynevio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cynevio.api.BaudChange;
import com.cynevio.api.FPS;
import com.cynevio.api.FpsConfig;
import com.cynevio.api.MagCard;
import com.cynevio.api.Printer;
import com.cynevio.api.SerialPort;
import com.cynevio.api.Setup;
import com.cynevio.stub.TerminalStandIn;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activates the SDK from onCreate with the app's licence, then calls one job of each peripheral
 * class and logs its result.
 */
public class ExampleActivity extends Activity {

	/**
	 * ExampleLauncher reads the log back by this tag, so renaming it changes what the launcher
	 * prints.
	 */
	static final String TAG = "SDK example";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Setup setup = new Setup();
			// The call is made from inside onCreate; SetupTest shows that activating from outside
			// it returns false.
			Log.i(TAG, "blActivateLibrary: " + setup.blActivateLibrary(this, R.raw.licence));

			// In an app these are the streams of the Bluetooth socket connected to the terminal;
			// here the terminal's stand-in gives them.
			TerminalStandIn terminal = new TerminalStandIn();
			OutputStream out = terminal.getOutputStream();
			InputStream in = terminal.getInputStream();

			Printer printer = new Printer(setup, out, in);
			Log.i(TAG, "Printer.iPrinterAddData: " + printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Hello"));
			Log.i(TAG, "Printer.iTestPrint: " + printer.iTestPrint());

			MagCard magCard = new MagCard(setup, out, in);
			magCard.vReadMagCardData(5000);
			Log.i(TAG, "MagCard.vReadMagCardData: " + magCard.iGetReturnCode());

			SerialPort serialPort = new SerialPort(setup, out, in);
			serialPort.vSendData("5721");
			Log.i(TAG, "SerialPort.vSendData: " + serialPort.iGetReturnCode());

			FPS fps = new FPS(setup, out, in);
			fps.bFpsCaptureTemplate(new FpsConfig(0, 10));
			Log.i(TAG, "FPS.bFpsCaptureTemplate: " + fps.iGetReturnCode());

			BaudChange baudChange = new BaudChange(setup, out, in);
			Log.i(TAG, "BaudChange.iSwitchBT1152: " + baudChange.iSwitchBT1152(out, in));
		} catch (Exception e) {
			Log.e(TAG, "The SDK could not be set up", e);
		}
	}
}
