/*
 * Tests Setup's activation, connection check, stream switch and reset. The inherited activity
 * stays unactivated and in demo mode until licensed() is called, while RawLicenceActivity
 * activates from the example's resource. Device checks read the terminal's received frames and its
 * mode value.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cynevio.example.R;
import com.cynevio.stub.TerminalStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SetupTest extends TerminalTest {

	/** Activates with the example's licence resource, a placeholder that decrypts to no licence. */
	public static class RawLicenceActivity extends DemoActivity {
		@Override
		boolean activate() {
			return setup.blActivateLibrary(this, R.raw.licence);
		}
	}

	@Test
	public void unreadableLicenceLeavesDemoModeWithTheDefaultPeripherals() {
		// Failed activation still leaves the SDK enabled with all three peripherals marked
		// present, and it shows an alert.
		assertFalse(activity.activated);
		assertTrue(setup.getSdkEnabled());
		assertFalse(setup.getFullLicense());
		assertTrue(setup.getFpsPresent() && setup.getPrinterMagPresent() && setup.getSerialPortPresent());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unusableLicenceResourceLeavesDemoModeWithNoPeripherals() {
		RawLicenceActivity raw = Robolectric.buildActivity(RawLicenceActivity.class).setup().get();
		assertFalse(raw.activated);
		assertTrue(raw.setup.getSdkEnabled());
		assertFalse(raw.setup.getFullLicense());
		// Unlike the case above, this resource leaves the printer and FPS absent.
		assertFalse(raw.setup.getPrinterMagPresent() || raw.setup.getFpsPresent());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void activationOutsideOnCreateIsRefused() throws Exception {
		// This Setup is created after onCreate has run; activating it fails and leaves the SDK
		// disabled.
		Setup other = new Setup();
		assertFalse(other.blActivateLibrary(activity, R.raw.licence));
		assertFalse(other.getSdkEnabled());
	}

	@Test
	public void deviceAnswersTheSmartCardModeCommand() {
		// Before licensing, the check answers with the demo code.
		assertEquals(Setup.DEMO_VERSION, setup.iIsDeviceConnected(out, in));
		licensed();
		assertEquals(Setup.SUCCESS, setup.iIsDeviceConnected(out, in));
		assertTrue(terminal.received.contains("8AC993045E"));
		assertEquals(0x92, terminal.mode);
	}

	@Test
	public void deviceThatDoesNotAnswerIsNotConnected() {
		licensed();
		terminal.switchedOff = true;
		assertEquals(Setup.FAILURE, setup.iIsDeviceConnected(out, in));
	}

	@Test
	public void peripheralsTalkOverTheNewStreamsAfterReinitialising() throws Exception {
		licensed();
		Printer printer = new Printer(setup, out, in);
		FPS fps = new FPS(setup, out, in);
		assertEquals(Printer.PR_SUCCESS, printer.iTestPrint());

		TerminalStandIn reconnected = new TerminalStandIn();
		assertEquals(Setup.SUCCESS, setup.iReInitializeStreams(reconnected.getOutputStream(), reconnected.getInputStream()));
		// Clearing the old terminal's log lets the final assertion prove that nothing more goes to
		// the old streams.
		terminal.received.clear();
		assertEquals(Printer.PR_SUCCESS, printer.iTestPrint());
		assertTrue(reconnected.received.contains("8AC104"));
		// Even iGetReturnCode sends the FPS mode frame here, and it now reaches the reconnected
		// terminal.
		fps.iGetReturnCode();
		assertTrue(reconnected.received.contains("8AC991045C"));
		assertTrue(terminal.received.isEmpty());
	}

	@Test
	public void resetReturnsTheDeviceToPrinterMode() throws Exception {
		licensed();
		new FPS(setup, out, in).iGetReturnCode();
		assertEquals(0x91, terminal.mode);
		assertEquals(Setup.SUCCESS, setup.iResetDevice(out, in));
		assertEquals(0x92, terminal.mode);
		// A null output stream is a parameter error.
		assertEquals(Setup.PARAM_ERROR, setup.iResetDevice(null, in));
	}
}
