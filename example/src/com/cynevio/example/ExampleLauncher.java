/*
 * Builds ExampleActivity through its lifecycle up to resumed under Robolectric, then prints every
 * message the activity logged under its tag, followed by the message of the latest alert dialog if
 * one was shown.
 */
package com.cynevio.example;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity under Robolectric, its host here, and prints what it logs. It is the
 * README's example command, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() {
		Robolectric.buildActivity(ExampleActivity.class).setup();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG))
			System.out.println(item.msg);
		// Null when activation showed no dialog.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null)
			System.out.println("Alert: " + Shadows.shadowOf(alert).getMessage());
	}
}
