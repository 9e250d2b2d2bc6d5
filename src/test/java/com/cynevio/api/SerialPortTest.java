/*
 * Tests sending, reading and barcode scanning in SerialPort against TerminalStandIn, which echoes
 * sent bytes back and whose scan method scripts a barcode; the return code is read through
 * iGetReturnCode after each call.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SerialPortTest extends TerminalTest {

	SerialPort serialPort;

	@Before
	public void licensedSerialPort() throws Exception {
		licensed();
		serialPort = new SerialPort(setup, out, in);
	}

	@Test
	public void sentBytesComeBackThroughTheLoopback() {
		// Data is given as hex text: "5721" becomes the bytes 0x57 and 0x21.
		serialPort.vSendData("5721");
		assertEquals(SerialPort.SP_SUCCESS, serialPort.iGetReturnCode());
		assertEquals(0x90, terminal.mode);
		assertArrayEquals(new byte[] { 0x57, 0x21 }, serialPort.bReadBinaryData(2000, 2));
		assertEquals(SerialPort.SP_SUCCESS, serialPort.iGetReturnCode());
	}

	@Test
	public void fewerBytesThanAskedComeBackAsRead() {
		serialPort.vSendData("5721");
		// Asking for 4 bytes when only 2 arrive returns those 2, not null.
		assertArrayEquals(new byte[] { 0x57, 0x21 }, serialPort.bReadBinaryData(2000, 4));
	}

	@Test
	public void textThatIsNotHexIsAParameterError() {
		serialPort.vSendData("57G1");
		assertEquals(SerialPort.SP_PARAM_ERROR, serialPort.iGetReturnCode());
		// The mode frame is still sent even though the text is rejected.
		assertTrue(terminal.received.contains("8AC990045D"));
	}

	@Test
	public void nothingReadInTimeTimesOut() {
		assertNull(serialPort.bReadBinaryData(300, 4));
		assertEquals(SerialPort.SP_TIME_OUT, serialPort.iGetReturnCode());
	}

	@Test
	public void scannedBarcodeReadsAsText() {
		terminal.scan("4006381333931");
		assertEquals("4006381333931", serialPort.stScanBarCode(5000));
		assertEquals(SerialPort.SP_SUCCESS, serialPort.iGetReturnCode());
	}
}
