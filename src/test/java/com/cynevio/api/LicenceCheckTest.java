/*
 * Checks that each peripheral refuses work according to Setup's state. Without licensed() the
 * setup stays in demo mode, setSdkEnabled(false) gives the illegal-library codes, and a setup
 * activated from the raw resource lacks the peripherals. Each class has its own code constant for
 * the same condition.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The checks every peripheral call makes first: the licence, the SDK, the peripheral. */
public class LicenceCheckTest extends TerminalTest {

	@Test
	public void demoModeAnswersWithDemoCodesButTestPrintsAndReadsCards() throws Exception {
		// There is no licensed() call here, so every object shares the demo-mode setup.
		Printer printer = new Printer(setup, out, in);
		MagCard magCard = new MagCard(setup, out, in);
		SerialPort serialPort = new SerialPort(setup, out, in);
		FPS fps = new FPS(setup, out, in);
		BaudChange baudChange = new BaudChange(setup, out, in);

		assertEquals(Printer.PR_DEMO_VERSION, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "x"));
		assertEquals(Printer.PR_DEMO_VERSION, printer.iGetBatteryStatus());
		serialPort.vSendData("5721");
		assertEquals(SerialPort.SP_DEMO_VERSION, serialPort.iGetReturnCode());
		assertEquals(FPS.FPS_DEMO_VERSION, fps.iFpsVerifyMatch(new byte[12], new byte[][] { new byte[12] }));
		assertEquals(BaudChange.BC_DEMO_VERSION, baudChange.iSwitchPeripheral1152());

		// Test print and card reading still work in demo mode, though the card read returns no
		// track-1 data.
		assertEquals(Printer.PR_SUCCESS, printer.iTestPrint());
		assertTrue(terminal.received.contains("8AC104"));
		terminal.swipe(MagCardTest.TRACK1, MagCardTest.TRACK2);
		magCard.vReadMagCardData(5000);
		assertEquals(MagCard.MAG_SUCCESS, magCard.iGetReturnCode());
		assertNull(magCard.sGetTrack1Data());
	}

	@Test
	public void disabledSdkIsAnIllegalLibrary() throws Exception {
		licensed();
		setup.setSdkEnabled(false);
		assertEquals(Printer.PR_ILLEGAL_LIBRARY, new Printer(setup, out, in).iPaperFeed());
		assertEquals(BaudChange.BC_ILLEGAL_LIBRARY, new BaudChange(setup, out, in).iResetPeripheral9600());
		assertEquals(Setup.ILLEGAL_LIBRARY, setup.iResetDevice(out, in));
	}

	@Test
	public void peripheralAbsentFromTheLicenceIsInactive() throws Exception {
		SetupTest.RawLicenceActivity raw = Robolectric.buildActivity(SetupTest.RawLicenceActivity.class).setup().get();
		// Even with the full licence forced on, the peripherals that the licence leaves out stay
		// inactive.
		raw.setup.setFullLicense(true);
		assertEquals(Printer.PR_INACTIVE_PERIPHERAL, new Printer(raw.setup, out, in).iPaperFeed());
		assertEquals(FPS.FPS_INACTIVE_PERIPHERAL, new FPS(raw.setup, out, in).iGetReturnCode());
		// Both checks fail before any byte reaches the terminal.
		assertTrue(terminal.received.isEmpty());
	}
}
