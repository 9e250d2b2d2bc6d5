/*
 * Drives BaudChange against TerminalStandIn after licensed activation, checking return codes and
 * the exact hex frames the terminal records in received. Each test gets a fresh BaudChange; the
 * terminal's fields answersIdentify, fittedPeripherals and failedPeripherals are set before the
 * call to script the device's replies.
 */
package com.cynevio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynevio.stub.TerminalStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class BaudChangeTest extends TerminalTest {

	BaudChange baudChange;

	@Before
	public void licensedBaudChange() throws Exception {
		licensed();
		baudChange = new BaudChange(setup, out, in);
	}

	@Test
	public void bluetoothResetTo9600TakesTheNewStreams() {
		// A null stream is rejected as a parameter error.
		assertEquals(BaudChange.BC_PARAM_ERROR, baudChange.iResetBT9600(null, in));
		TerminalStandIn reconnected = new TerminalStandIn();
		// The reset keeps the new streams, so the peripheral reset that follows goes to the
		// reconnected terminal, which the last assertion checks.
		assertEquals(BaudChange.BC_SUCCESS,
				baudChange.iResetBT9600(reconnected.getOutputStream(), reconnected.getInputStream()));
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iResetPeripheral9600());
		assertTrue(reconnected.received.contains("8AC804"));
	}

	@Test
	public void peripheralsResetTo9600OnTheResetReply() {
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iResetPeripheral9600());
		assertTrue(terminal.received.contains("8AC804"));
	}

	@Test
	public void bluetoothSwitchesTo115200() throws Exception {
		assertEquals(BaudChange.BC_PARAM_ERROR, baudChange.iSwitchBT1152(out, null));
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchBT1152(out, in));
		// An exact list pins both the content and the order of the frames; any extra frame fails
		// it.
		assertEquals(Arrays.asList("AAAAAAAAAAAAAAAA", "0105", "0080"), terminal.received);
		assertEquals("", baudChange.getLogSwitchBT());
		// With the input closed, the next reply cannot be read, and that gives the failure code
		// rather than an exception.
		in.close();
		assertEquals(BaudChange.BC_FAILURE, baudChange.iSwitchBT1152(out, in));
	}

	@Test
	public void everyFittedPeripheralSwitchesTo115200() {
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchPeripheral1152());
		assertEquals("BAUD Change to 115200\nSnding Printer Mode Command\n", baudChange.getLogSwitchPeriphral());
		assertTrue(terminal.received.containsAll(Arrays.asList("8AC993045E", "4200020A004A", "8AC991045C",
				"026100EE0D00060A0000C20100080100020000FD3B1B03", "8AC9940459", "8AC704")));
		assertEquals(0x92, terminal.mode);
	}

	@Test
	public void noAnswerToIdentifySwitchesNoPeripheral() {
		terminal.answersIdentify = false;
		terminal.fittedPeripherals = 0;
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchPeripheral1152());
		// The regex matches any of three frames, and none of them may be sent when identify gets
		// no answer.
		assertFalse(String.join(" ", terminal.received).matches(".*8AC99[134].*"));
		assertTrue(terminal.received.contains("8AC704"));
	}

	@Test
	public void aFailedPeripheralStillLeavesThePrinterSwitched() {
		// fittedPeripherals and failedPeripherals share the mask 0x02, so the only fitted
		// peripheral fails, yet the result is still success and both frames checked below are
		// sent.
		terminal.fittedPeripherals = 0x02;
		terminal.failedPeripherals = 0x02;
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchPeripheral1152());
		assertTrue(terminal.received.contains("8AC993045E"));
		assertTrue(terminal.received.contains("8AC704"));
	}
}
