/*
 * Tests Printer's text buffer, bitmaps, barcodes, status codes and licence check against
 * TerminalStandIn. Text tests read printedLines, the lines the terminal printed, while frame tests
 * search received for the hex of each command. bmp builds small 24-bit bitmaps in a temporary
 * folder, and sent filters received by a hex prefix. Each test starts from a licensed setup and a
 * fresh Printer.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterTest extends TerminalTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Printer printer;

	@Before
	public void licensedPrinter() throws Exception {
		licensed();
		printer = new Printer(setup, out, in);
	}

	/** A 24-bit BMP: rows alternate black and white, bottom row first. */
	File bmp(int width, int height) throws IOException {
		// Rows are width*3 bytes with no padding; the widths used, 384 and 200, give rows of 1152
		// and 600 bytes, both multiples of four, so no padding is needed.
		int rowSize = width * 3;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(54 + rowSize * height)
				.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// A 14-byte file header plus a 40-byte info header make the pixel offset 54, which is
		// written here at byte 10.
		b.put((byte) 'B').put((byte) 'M').putInt(54 + rowSize * height).putInt(0).putInt(54);
		// A positive height means the rows are stored bottom-up; topDownBitmapIsRefused later
		// overwrites bytes 22-25 to make it negative.
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		b.putInt(0).putInt(rowSize * height).putInt(0).putInt(0).putInt(0).putInt(0);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < rowSize; x++)
				b.put((byte) (y % 2 == 0 ? 0x00 : 0xFF));
		File file = folder.newFile();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(b.array());
		}
		return file;
	}

	List<String> sent(String prefix) {
		List<String> commands = new ArrayList<String>();
		for (String command : terminal.received)
			if (command.startsWith(prefix))
				commands.add(command);
		return commands;
	}

	@Test
	public void printsTheBufferedTextWrappedToTheFontWidth() {
		// 48 characters; a small bold line holds 42, so the text wraps into 42 and 6.
		String small = "0123456789012345678901234567890123456789ABCDEFGH";
		assertEquals(Printer.PR_SUCCESS, printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Hello"));
		assertEquals(Printer.PR_SUCCESS, printer.iPrinterAddData(Printer.PR_FONTSMALLBOLD, small));
		assertEquals(Printer.PR_SUCCESS, printer.iStartPrinting(1));
		assertEquals(Arrays.asList("Hello", small.substring(0, 42), small.substring(42)), terminal.printedLines);
	}

	@Test
	public void rotatedFontPrintsTheLinesInReverseOrder() {
		// 30 characters at 24 per large line give lines of 24 and 6, printed last first.
		printer.iPrinterAddData(Printer.PR_FONT180LARGENORMAL, "abcdefghijklmnopqrstuvwxyz0123");
		assertEquals(Printer.PR_SUCCESS, printer.iStartPrinting(1));
		assertEquals(Arrays.asList("yz0123", "abcdefghijklmnopqrstuvwx"), terminal.printedLines);
	}

	@Test
	public void addedLineFillsTheFontWidthWithTheSymbol() {
		assertEquals(Printer.PR_SUCCESS, printer.iPrinterAddLine(Printer.PR_FONTLARGEBOLD, '='));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iPrinterAddLine(Printer.PR_FONTLARGEBOLD, ' '));
		assertEquals(Printer.PR_SUCCESS, printer.iStartPrinting(1));
		assertEquals(Arrays.asList("========================"), terminal.printedLines);
	}

	@Test
	public void printsTheBufferAsManyTimesAsAsked() {
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Copy");
		// A copy count of zero is a parameter error and leaves the buffer in place for the next
		// call.
		assertEquals(Printer.PR_PARAM_ERROR, printer.iStartPrinting(0));
		assertEquals(Printer.PR_SUCCESS, printer.iStartPrinting(2));
		assertEquals(Arrays.asList("Copy", "Copy"), terminal.printedLines);
	}

	@Test
	public void fontOutOfRangeFails() {
		// Font 17 is refused, so nothing is buffered and printing has no data.
		assertEquals(Printer.PR_FAIL, printer.iPrinterAddData((byte) 17, "text"));
		assertEquals(Printer.PR_NO_DATA, printer.iStartPrinting(1));
	}

	@Test
	public void flushedBufferHasNothingToPrint() {
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Gone");
		assertEquals(Printer.PR_SUCCESS, printer.iFlushBuf());
		assertEquals(Printer.PR_NO_DATA, printer.iStartPrinting(1));
		assertTrue(terminal.printedLines.isEmpty());
	}

	@Test
	public void printerStatusMapsToItsCode() {
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "No paper");
		// Status bytes from the terminal map to codes: 0x41 to paper out and 0x42 to platen open.
		terminal.printerStatus = 0x41;
		assertEquals(Printer.PR_PAPER_OUT, printer.iStartPrinting(1));
		terminal.printerStatus = 0x42;
		assertEquals(Printer.PR_PLATEN_OPEN, printer.iPaperFeed());
	}

	@Test
	public void printerThatDoesNotAnswerGivesNoResponse() {
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "Lost");
		terminal.switchedOff = true;
		// With no reply, iStartPrinting returns no-response, while the last result reads as a
		// failure.
		assertEquals(Printer.PR_NO_RESPONSE, printer.iStartPrinting(1));
		assertEquals(Printer.PR_FAIL, printer.iGetReturnCode());
		assertEquals(Printer.PR_NO_RESPONSE, printer.iPaperFeed());
	}

	@Test
	public void aPacketThatCannotBeSentFailsThePrint() throws Exception {
		// Wraps the stream so that it throws on the second packet whose byte 1 is 0xC3, which
		// fails the print mid-way.
		printer = new Printer(setup, new FilterOutputStream(out) {
			int textPackets;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (len > 1 && b[off + 1] == (byte) 0xC3 && ++textPackets == 2)
					throw new IOException("link lost");
				out.write(b, off, len);
			}
		}, in);
		// Five lines, so more than one such packet is sent.
		printer.iPrinterAddData(Printer.PR_FONTLARGENORMAL, "1\n2\n3\n4\n5");
		assertEquals(Printer.PR_FAIL, printer.iStartPrinting(1));
	}

	@Test
	public void feedsPaper() {
		assertEquals(Printer.PR_SUCCESS, printer.iPaperFeed());
		assertTrue(terminal.received.contains("8AC204"));
	}

	@Test
	public void printsABarcode() {
		// The frame carries the digits as ASCII hex between a fixed prefix and suffix, as the
		// assertion builds it.
		assertEquals(Printer.PR_SUCCESS, printer.iPrintBarcode(Printer.BARCODEEAN13STANDARD, "590123412345"));
		assertTrue(terminal.received.contains("8AC494" + HexString.stringToHex("590123412345") + "04"));
		// Type 6 is outside the barcode types, and null data is refused; both give parameter
		// errors.
		assertEquals(Printer.PR_PARAM_ERROR, printer.iPrintBarcode((byte) 6, "1"));
		assertEquals(Printer.PR_PARAM_ERROR, printer.iPrintBarcode(Printer.BARCODE2OF5COMPRESSED, null));
	}

	@Test
	public void printsABitmapFromAFileAPathOrAStream() throws Exception {
		File file = bmp(384, 4);
		assertEquals(Printer.PR_SUCCESS, printer.iBmpPrint(file));
		assertEquals(Printer.PR_SUCCESS, printer.iBmpPrint(file.getPath()));
		assertEquals(Printer.PR_SUCCESS, printer.iBmpPrint(new FileInputStream(file)));
		List<String> bitmaps = sent("8AC694");
		assertEquals(3, bitmaps.size());
		// The file form and the stream form send the same frame.
		assertEquals(bitmaps.get(0), bitmaps.get(2));
	}

	@Test
	public void bitmapMissingOrOfAnotherWidthIsNotFound() throws Exception {
		assertEquals(Printer.PR_BMP_FILE_NOT_FOUND, printer.iBmpPrint(new File(folder.getRoot(), "none.bmp")));
		// A bitmap of the wrong width gives the same not-found code as a missing file, and nothing
		// is sent.
		assertEquals(Printer.PR_BMP_FILE_NOT_FOUND, printer.iBmpPrint(bmp(200, 4)));
		assertTrue(sent("8AC694").isEmpty());
	}

	@Test
	public void bitmapPacketsPrintAsTheBitmapDoes() throws Exception {
		File file = bmp(384, 4);
		printer.iBmpPrint(file);
		byte[][] packets = printer.bGetBmpPackets(file);
		assertEquals(Printer.PR_SUCCESS, printer.iGetReturnCode());
		// A 384×4 bitmap fits in one packet that matches the frame iBmpPrint sent, and iLogoPrint
		// sends that packet again unchanged.
		assertEquals(1, packets.length);
		assertEquals(sent("8AC694").get(0), HexString.bufferToHex(packets[0]));
		assertArrayEquals(packets[0], printer.bGetBmpPackets(file.getPath())[0]);
		assertEquals(Printer.PR_SUCCESS, printer.iLogoPrint(packets));
		assertEquals(2, sent("8AC694").size());
	}

	@Test
	public void bitmapPixelsAreReadFromTheirOffset() throws Exception {
		File plain = bmp(384, 4), offset = folder.newFile();
		// Moves the pixels 68 bytes later, to offset 122, and writes that offset into byte 10;
		// identical packets show the offset is followed.
		byte[] b = Files.readAllBytes(plain.toPath()), longer = new byte[b.length + 68];
		System.arraycopy(b, 0, longer, 0, 54);
		System.arraycopy(b, 54, longer, 122, b.length - 54);
		longer[10] = 122;
		Files.write(offset.toPath(), longer);
		assertArrayEquals(printer.bGetBmpPackets(plain), printer.bGetBmpPackets(offset));
	}

	@Test
	public void topDownBitmapIsRefused() throws Exception {
		File file = bmp(384, 2);
		byte[] b = Files.readAllBytes(file.toPath());
		// Bytes 22-25 hold the height; -2 stored low byte first makes it negative, which means a
		// top-down bitmap.
		b[22] = -2;
		b[23] = b[24] = b[25] = -1;
		Files.write(file.toPath(), b);
		assertNull(printer.bGetBmpPackets(file));
		assertEquals(Printer.PR_BMP_FILE_NOT_FOUND, printer.iGetReturnCode());
		// bGetBmpPackets reports not-found for it, but iBmpPrint returns a general failure.
		assertEquals(Printer.PR_FAIL, printer.iBmpPrint(file));
	}

	@Test
	public void lastResultTellsWhyNoPacketsCameBack() {
		assertNull(printer.bGetBmpPackets(new File(folder.getRoot(), "none.bmp")));
		assertEquals(Printer.PR_BMP_FILE_NOT_FOUND, printer.iGetReturnCode());
	}

	@Test
	public void readsTheBatteryLevel() {
		terminal.batteryLevel = 57;
		assertEquals(57, printer.iGetBatteryStatus());
		terminal.batteryLevel = 100;
		assertEquals(100, printer.iGetBatteryStatus());
	}

	@Test
	public void identifiesTheFittedPeripherals() {
		terminal.fittedPeripherals = 0x05;
		assertEquals(0x05, printer.iIdentifyPeripherals());
	}

	@Test
	public void runsDiagnosticsAndATestPrint() {
		assertEquals(Printer.PR_SUCCESS, printer.iPrinterDiagnostics());
		assertEquals(Printer.PR_SUCCESS, printer.iTestPrint());
		assertTrue(terminal.received.containsAll(Arrays.asList("8AC004", "8AC104")));
	}

	@Test
	public void unlistedDeviceIsRefused() {
		// Switching to device-list licensing and clearing initialization forces a device ID check
		// on the next call, which sends the frame checked below and is refused.
		setup.setLicenseMode(Setup.LicenseMode.DEVICE_LIST);
		setup.setInitialized(false);
		assertEquals(Printer.PR_INVALID_DEVICE_ID, printer.iPaperFeed());
		assertTrue(terminal.received.contains("8ACD9904"));
	}
}
