package com.cynevio.api;

import static org.junit.Assert.assertEquals;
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
		assertEquals(BaudChange.BC_PARAM_ERROR, baudChange.iResetBT9600(null, in));
		TerminalStandIn reconnected = new TerminalStandIn();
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
	public void bluetoothSwitchesTo115200() {
		assertEquals(BaudChange.BC_PARAM_ERROR, baudChange.iSwitchBT1152(out, null));
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchBT1152(out, in));
		assertEquals(Arrays.asList("AAAAAAAAAAAAAAAA", "0105", "0080"), terminal.received);
		assertEquals("", baudChange.getLogSwitchBT());
	}

	@Test
	public void everyFittedPeripheralSwitchesTo115200() {
		assertEquals(BaudChange.BC_SUCCESS, baudChange.iSwitchPeripheral1152());
		assertEquals("BAUD Change to 115200\nSnding Printer Mode Command\n", baudChange.getLogSwitchPeriphral());
		assertTrue(terminal.received.containsAll(Arrays.asList("8AC993045E", "4200020A004A", "8AC991045C",
				"026100EE0D00060A0000C20100080100020000FD3B1B03", "8AC9940459", "8AC704")));
		assertEquals(0x92, terminal.mode);
	}
}
