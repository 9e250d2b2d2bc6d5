package com.cynevio.api;

import android.app.Activity;
import android.os.Bundle;

import com.cynevio.stub.TerminalStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activates the SDK from an Activity's onCreate, as an app does. The licence stream can't be
 * read, so activation leaves demo mode with the default peripherals; licensed() then puts Setup in
 * its licensed state through its own package-private setters.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTest {

	public static class DemoActivity extends Activity {
		Setup setup;
		boolean activated;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				setup = new Setup();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			activated = activate();
		}

		boolean activate() {
			return setup.blActivateLibrary(this, new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("unreadable licence");
				}
			});
		}
	}

	final TerminalStandIn terminal = new TerminalStandIn();
	final OutputStream out = terminal.getOutputStream();
	final InputStream in = terminal.getInputStream();
	DemoActivity activity;
	Setup setup;

	@Before
	public void activate() {
		activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		setup = activity.setup;
	}

	void licensed() {
		setup.setFullLicense(true);
		setup.setLicenseMode(Setup.LicenseMode.FULL_VERSION);
	}
}
