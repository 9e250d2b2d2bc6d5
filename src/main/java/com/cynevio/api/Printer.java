/*
 * Drives a thermal printer over a pair of byte streams. Each public call checks the licence and
 * device through Setup, switches to MODE_1, then hands off to a private routine that writes a
 * command frame and busy-waits for a status byte. Text is buffered by the add methods and sent
 * only by iStartPrinting, which frames four fixed-width lines per packet. Bitmaps are read as BMP
 * data, thresholded to one bit per pixel and run-length encoded row by row, then either sent at
 * once or returned for iLogoPrint. All exchanges share the static timeout flag, and most first
 * drain stale input with a short-lived thread.
 */
package com.cynevio.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One session with the printer: the streams it talks over, the Setup consulted before each public
 * call, and state handed between private steps. That state includes the BMP header fields
 * readBmpHeader fills for the converters, and the packet and line positions the text printing loop
 * keeps.
 */
public class Printer {
	private static final String TAG = "Prowess SDK Printer";
	/**
	 * Barcode type codes for iPrintBarcode. printBarcode rejects any value outside 1 to 5 with
	 * PR_PARAM_ERROR and turns each accepted value into its own command byte.
	 */
	public static final byte BARCODE2OF5COMPRESSED = 1;
	public static final byte BARCODE2OF5UNCOMPRESSED = 2;
	public static final byte BARCODE3OF9COMPRESSED = 3;
	public static final byte BARCODE3OF9UNCOMPRESSED = 4;
	public static final byte BARCODEEAN13STANDARD = 5;
	/**
	 * Font selectors for the add methods. Selectors 1 to 8 become font bytes 0x90 to 0x97, and 9
	 * to 16 become 0xd0 to 0xd7. Selectors 3, 4, 7, 8 and their 180 counterparts use the 42-column
	 * width; the rest use 24 columns. Selectors 9 and up also switch iPrinterAddData to reversed
	 * wrapping.
	 */
	public static final byte PR_FONTLARGENORMAL = 1;
	public static final byte PR_FONTLARGEBOLD = 2;
	public static final byte PR_FONTSMALLNORMAL = 3;
	public static final byte PR_FONTSMALLBOLD = 4;
	public static final byte PR_FONTULLARGENORMAL = 5;
	public static final byte PR_FONTULLARGEBOLD = 6;
	public static final byte PR_FONTULSMALLNORMAL = 7;
	public static final byte PR_FONTULSMALLBOLD = 8;
	public static final byte PR_FONT180LARGENORMAL = 9;
	public static final byte PR_FONT180LARGEBOLD = 10;
	public static final byte PR_FONT180SMALLNORMAL = 11;
	public static final byte PR_FONT180SMALLBOLD = 12;
	public static final byte PR_FONT180ULLARGENORMAL = 13;
	public static final byte PR_FONT180ULLARGEBOLD = 14;
	public static final byte PR_FONT180ULSMALLNORMAL = 15;
	public static final byte PR_FONT180ULSMALLBOLD = 16;
	/**
	 * Frame bytes wrapPacket puts around each text page: the prefix and command code go in front,
	 * and packetEnd is the last byte.
	 */
	private static final byte commandPrefix = (byte) 0x8a;
	private static final byte commandCode = (byte) 0xc3;
	private static final byte packetEnd = 4;
	/**
	 * Upper bound on the data part of one bitmap packet. The encoders close the packet being
	 * filled before an appended row would push dataLen past it, and that dataLen becomes the
	 * fourth header byte.
	 */
	private static final int maxPacketLength = 240;
	/**
	 * Result codes: zero for success, negative for errors. Public methods return them directly,
	 * except that iGetBatteryStatus and iIdentifyPeripherals return a non-negative reading on
	 * success.
	 */
	public static final int PR_SUCCESS = 0;
	public static final int PR_FAIL = -1;
	public static final int PR_PAPER_OUT = -2;
	public static final int PR_PLATEN_OPEN = -3;
	public static final int PR_HIGH_HEADTEMP = -4;
	public static final int PR_LOW_HEADTEMP = -5;
	private static final int unusedCode = -6;
	public static final int PR_IMPROPER_VOLTAGE = -7;
	public static final int PR_NO_DATA = -8;
	public static final int PR_BMP_FILE_NOT_FOUND = -9;
	public static final int PR_PARAM_ERROR = -10;
	public static final int PR_NO_RESPONSE = -11;
	public static final int PR_ILLEGAL_LIBRARY = -50;
	public static final int PR_DEMO_VERSION = -51;
	public static final int PR_INACTIVE_PERIPHERAL = -52;
	public static final int PR_INVALID_DEVICE_ID = -53;
	/**
	 * currentFont and smallFont are scratch values that the add methods set and copy into each
	 * TextLine. textLines is static, so every Printer shares one print buffer, and each
	 * constructor call replaces it with an empty one.
	 */
	private static byte currentFont;
	private static boolean smallFont;
	private static Vector textLines;
	private static boolean stopLoop = false;
	/**
	 * Enables the debug logging throughout. It is copied from Setup.help when the class loads, so
	 * later changes to Setup.help do not reach it.
	 */
	static volatile boolean help = Setup.help;
	private static final byte endMarker = 4;
	byte lastStatus = 0;
	/**
	 * Last error recorded for calls that return null or nothing, read through iGetReturnCode. The
	 * polling loops and timer helpers also write it.
	 */
	int returnCode = PR_SUCCESS;
	/**
	 * packetIndex is where sendPackets resumes inside currentPackets, and textIndex is the next
	 * TextLine for loopToPrint. needsRebuild tells loopToPrint to rebuild currentPackets from that
	 * line before sending. startPrinting resets textIndex and needsRebuild before each copy.
	 */
	private int packetIndex = 0;
	private int textIndex = 1;
	private boolean needsRebuild = false;
	byte[] pendingBytes;
	byte[] rawResponse;
	private byte[][] currentPackets;
	private Timer junkTimer;
	private TimerTask junkTask;
	/**
	 * Milliseconds the junk timer lets JunkFlusher run. junkFlushed ends both JunkFlusher's loop
	 * and flushJunkData's wait; it is volatile because the thread, the timer and the caller all
	 * touch it.
	 */
	private long junkDelay = 200;
	JunkFlusher junkThread;
	volatile boolean junkFlushed = false;
	/**
	 * timeoutTimer and timedOut are static, so every instance shares them. Each exchange clears
	 * timedOut, starts an 8000 ms timer, and polls the input until bytes arrive or timedOut turns
	 * true.
	 */
	private static Timer timeoutTimer;
	private TimerTask timeoutTask;
	private long timeoutDelay = 8000;
	static volatile boolean timedOut = false;
	/**
	 * Header values readBmpHeader stores for the later conversion. is24Bit picks 3 or 4 bytes per
	 * pixel, and bitmapWidth and bitmapHeight size the bit array and drive the row loops of both
	 * encoders.
	 */
	private boolean is24Bit = false;
	private int bmpSignature;
	private int fileSize;
	private int pixelOffset;
	private int headerSize;
	private int bitmapWidth;
	private int bitmapHeight;
	private int bitsPerPixel;
	private int imageSize;
	private InputStream input;
	private OutputStream output;
	Setup setup;
	
	/**
	 * Rejects any null argument with a plain Exception before storing anything, so every
	 * constructed Printer has a Setup and both streams. Clearing the printer flag keeps the
	 * reinitStreams branch of the public calls off until the flag is raised again.
	 */
	public Printer(Setup setup, OutputStream outSt, InputStream inSt)
			throws Exception {
		if((setup == null) || (outSt == null) || (inSt == null)) throw new Exception("Null Parameters");
		input = inSt;
		output = outSt;
		textLines = new Vector();
		this.setup = setup;
		this.setup.setPrinterFlag(false);
	}

	/**
	 * Returns loopToPrint's result unchanged; startPrinting calls it once per copy.
	 */
	private int handlePrinting() {
		int loop = 0;
		if(help) Log.d(TAG,"Inside handle Printing");
		loop = loopToPrint();
		if(help) Log.d(TAG,"loop inside" + loop);
		return loop;
	}

	/**
	 * Reads the rest of the stream after the header and packs it to one bit per pixel, eight
	 * pixels per int with the leftmost pixel in bit 0x80. It passes the array to encodeAndSend,
	 * which prints while it encodes. Only bitmaps exactly 384 pixels wide with an even height
	 * pass; others close the stream and return PR_BMP_FILE_NOT_FOUND. Any exception returns
	 * PR_FAIL.
	 */
	private int convertAndPrint(File bmpFile, OutputStream outStream,
			InputStream in) {
		InputStream inStream = null;
		int bData, w, data;
		int pixSize;
		int rgb[] = new int[4];
		int mask, byteIndex;
		ByteBuffer buffer;
		try {
			inStream = in;

			// 384 × height / 8 ints, 48 per row; a 384 × 100 bitmap needs 4800.
			int[] binToDec = new int[bitmapWidth * bitmapHeight / 8];
			if (help)
				Log.d(TAG, "Width: " + bitmapWidth + ", Height: " + bitmapHeight);

			if ((bitmapWidth != 384)
					|| ((bitmapHeight % 2) != 0)) {
				Log.e(TAG, "Size not Supported  Width: " + bitmapWidth
						+ ", Height: " + bitmapHeight);
				inStream.close();
				return PR_BMP_FILE_NOT_FOUND;
			}
			// Only the first three bytes of each pixel are tested; the fourth byte of a 32-bit
			// pixel is stepped over.
			if (is24Bit)
				pixSize = 3;
			else
				pixSize = 4;
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] byBuff = new byte[8 * 1024];
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			buffer = new ByteBuffer();
			// Reads in 8 KiB chunks until read returns -1, so the call blocks until the stream
			// ends; ByteBuffer joins the chunks into one array.
			while (true) {
				bData = inStream.read(byBuff);
				if (bData < 0)
					break;
				buffer.appendBytes(byBuff, bData);
			}
			byBuff = buffer.getBuffer();
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
			mask = 0x80;
			byteIndex = 0;
			w = 0;
			data = 0;
			int pixelIndex = 0;
			while (pixelIndex < (bitmapWidth * bitmapHeight)) {
				// pixel bytes are taken signed
				rgb[0] = byBuff[byteIndex];
				rgb[1] = byBuff[byteIndex + 1];
				rgb[2] = byBuff[byteIndex + 2];
				byteIndex = byteIndex + pixSize;
				// A pixel sets its bit only when all three bytes are 0 to 127. A non-negative byte
				// b gives 255 - b, which is at least 128. A byte read as negative keeps its high
				// bits after the XOR and stays negative. So 0x40 gives 191 and sets the bit, while
				// 0xC8 gives a negative number and leaves it clear.
				if (((rgb[0] ^ 0xff) > 90) && ((rgb[1] ^ 0xff) > 90)
						&& ((rgb[2] ^ 0xff) > 90)) {
					data = data | mask;
				}
				// After eight pixels the mask has shifted to zero, so the finished byte is stored
				// and a new one begins. With 384 pixels per row, each row fills exactly 48 ints.
				mask = mask >> 1;
				if (mask == 0x0) {
					mask = 0x80;
					binToDec[w++] = data;
					data = 0;
				}
				pixelIndex++;

			}

			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
			// Encoding and sending happen in one pass. The result is the first non-success status,
			// or the status of the last packet.
			int ret = encodeAndSend(binToDec, outStream);
			if (help)
				Log.d("retvalue ", "" + ret);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return PR_FAIL;
		}
		
	}

	/**
	 * Parses the header first, so bitmapWidth, bitmapHeight and is24Bit are set and the stream
	 * sits at the pixel data. It then drains stale printer input, so sendPacket reads the reply to
	 * the first bitmap packet rather than leftover bytes.
	 */
	private int printBitmapFile(OutputStream outStream, File file,
			InputStream in) {
		if (!readBmpHeader(file, in)) {
			return PR_BMP_FILE_NOT_FOUND;
		}
		flushJunkData();
		int ret = convertAndPrint(file, outStream, in);
		if(help) Log.d(TAG,"Conv And Print Value reg" + ret);
		return ret;
	}

	/**
	 * Sends a fixed four-byte query, waits 500 ms, polls until bytes arrive, and returns the fifth
	 * byte of that single read as 0 to 255. Unlike the battery query, it does not drain junk
	 * first. Null streams give PR_PARAM_ERROR, a timeout gives PR_NO_RESPONSE, and an IOException
	 * gives PR_FAIL.
	 */
	private int readIdentity(OutputStream outStream, InputStream in) {
		int retCode = PR_FAIL;
		packetIndex = 0;
		if(help) Log.d("inside", "identity command");
		byte[] curBuf = new byte[10];
		final byte[] cmd = { (byte) 0x8a, (byte) 0xcd, (byte) 0x95, (byte) 0x04 };

		if ((in == null) || (outStream == null))
			return PR_PARAM_ERROR;
		timedOut = false;
		try {
			outStream.flush();
			if(help) Log.d(TAG,"inside1 identity command1");
			startTimeout();
			SystemClock.sleep(50);
			outStream.write(cmd);

			SystemClock.sleep(500);
			// This is the same lock JunkFlusher takes around its reads, so a flusher thread still
			// running cannot take the reply out from under this loop.
			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (in.available() <= 0);
				stopTimeout();
				in.read(curBuf);
			}
			if(help) Log.d("response of", "identity command"
					+ HexString.bufferToHex(curBuf));
		} catch (java.io.IOException e) {
			if(help) Log.d(TAG,"Exception Generated...!");
			stopTimeout();
			return retCode;
		}
		// Masking gives the unsigned value, so a reply byte 0xC5 returns 197 rather than -59.
		retCode = curBuf[4] & 0xFF;
		if(help) Log.d(TAG,"Response of identity command : "
				+ Integer.toHexString(retCode));
		return retCode;
	}

	/**
	 * Validates the arguments, drains stale input, then sends one frame: 8A C4, a type byte, the
	 * data converted through HexString, and 04. The type byte is 92 or 93 for 2 of 5 compressed or
	 * uncompressed, 90 or 91 for 3 of 9, and 94 for EAN-13. The single reply byte is mapped
	 * through statusToCode.
	 */
	private int printBarcode(OutputStream outStream, InputStream in,
			byte codeType, String data) {
		byte[] buf;
		byte[] curBuf = new byte[1];

		if ((in == null) || (outStream == null))
			return PR_PARAM_ERROR;
		if (data == null)
			return PR_PARAM_ERROR;
		if ((codeType <= 0) || (codeType > BARCODEEAN13STANDARD))
			return PR_PARAM_ERROR;
		flushJunkData();
		timedOut = false;
		buf = new byte[] {};
		if (codeType == BARCODE2OF5COMPRESSED) {
			buf = HexString.hexToBuffer("8AC492" + HexString.stringToHex(data)
					+ "04");
			if(help) Log.d(TAG,"Barcode print 1 command :\n"
					+ HexString.bufferToHex(buf));
		} else if (codeType == BARCODE2OF5UNCOMPRESSED) {
			buf = HexString.hexToBuffer("8AC493" + HexString.stringToHex(data)
					+ "04");
			if(help) Log.d(TAG,"Barcode print 2 command :\n"
					+ HexString.bufferToHex(buf));
		} else if (codeType == BARCODE3OF9COMPRESSED) {
			buf = HexString.hexToBuffer("8AC490" + HexString.stringToHex(data)
					+ "04");
			if(help) Log.d(TAG,"Barcode print 3 command :\n"
					+ HexString.bufferToHex(buf));
		} else if (codeType == BARCODE3OF9UNCOMPRESSED) {
			buf = HexString.hexToBuffer("8AC491" + HexString.stringToHex(data)
					+ "04");
			if(help) Log.d(TAG,"Barcode print 4 command :\n"
					+ HexString.bufferToHex(buf));
		} else if (codeType == BARCODEEAN13STANDARD) {
			buf = HexString.hexToBuffer("8AC494" + HexString.stringToHex(data)
					+ "04");
			if(help) Log.d(TAG,"Barcode print 5 command :\n"
					+ HexString.bufferToHex(buf));
		}
		try {
			// Here the timer starts before the write, so the 500 ms wait after the write also
			// counts toward the 8 s limit.
			startTimeout();
			outStream.flush();
			outStream.write(buf);
			SystemClock.sleep(500);
			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (in.available() <= 0);
				stopTimeout();
				in.read(curBuf);
			}
			if(help) Log.d(TAG,"barcode print success" + HexString.bufferToHex(curBuf));
		} catch (IOException e) {
			if(help) Log.d(TAG,"Exception Generated...!");
			e.printStackTrace();
			stopTimeout();
		}
		// If an IOException skipped the read, curBuf[0] is still 0 and the result is PR_FAIL.
		return statusToCode(curBuf[0]);
	}

	/**
	 * Sends packets from bGetBmpPackets one by one, waiting for a reply to each before writing the
	 * next. The result is the status of the last reply read. A timeout returns PR_NO_RESPONSE. An
	 * empty array sends nothing and returns PR_FAIL, because curBuf[0] is still 0.
	 */
	private int printGraphics(OutputStream outStream, InputStream in,
			byte[][] logArr) {
		int val = PR_NO_RESPONSE;
		packetIndex = 0;
		byte[] curBuf = new byte[10];

		if ((in == null) || (outStream == null) || (logArr == null)) {
			return PR_PARAM_ERROR;
		}
		try {

			// Doing the junk flush here
			flushJunkData();

			for (int i = 0; i < logArr.length; i++) {
				timedOut = false;
				outStream.flush();
				startTimeout();
				outStream.write(logArr[i]);
				synchronized (in) {
					do {
						if (timedOut) {
							returnCode = PR_NO_RESPONSE;
							stopTimeout();
							return val;
						}
					} while (in.available() <= 0);
					stopTimeout();
					SystemClock.sleep(100);
					in.read(curBuf);
				}
				// stop as soon as the printer reports anything but success
				if (curBuf[0] != (byte) 0x80)
					break;
			}
			if(help) Log.d(TAG,"Graphics print success" + HexString.bufferToHex(curBuf));
		} catch (IOException e) {
			if(help) Log.d(TAG,"Exception Generated...!");
			e.printStackTrace();
			stopTimeout();
		}
		val = statusToCode(curBuf[0]);
		return val;
	}

	/**
	 * Writes one bitmap packet and reads one reply, polling the input field rather than a
	 * parameter. Returns PR_NO_RESPONSE on timeout; after an IOException curBuf[0] stays 0 and the
	 * result is PR_FAIL.
	 */
	private int sendPacket(OutputStream outStream, byte[] buf) {
		byte[] curBuf = new byte[10];
		timedOut = false;
		try {
			outStream.flush();
			startTimeout();
			outStream.write(buf);
			if(help) Log.d(TAG," sendPrinterPackets success option"
					+ HexString.bufferToHex(buf));
			SystemClock.sleep(5);
			synchronized (input) {
				do {
					if (timedOut) {
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (input.available() <= 0);
				stopTimeout();
				input.read(curBuf);
			}
			if(help) Log.d(TAG,"SendPrinterPackets Success"
					+ HexString.bufferToHex(curBuf));
		} catch (IOException ex) {
			ex.printStackTrace();
			stopTimeout();
		}
		return statusToCode(curBuf[0]);
	}

	/**
	 * XOR of the first len entries, 0 when len is 0. For example, {0x24, 0x01, 0xFF} gives 0x25
	 * after two entries, then 0xDA.
	 */
	private int checksum(int[] buf, int len) {
		int cksum;

		cksum = 0;

		for (int i = 0; i < len; cksum ^= buf[i++])
			;
		return cksum;
	}

	/**
	 * Encodes each 48-byte row into tokens and groups rows into packets of at most 240 data bytes.
	 * Each packet is sent as soon as it is closed, stopping at the first failed reply. Tokens
	 * start at pktData[1]: 0x24 n followed by n literal bytes, 0x5e n for n zero bytes, 0x40 n for
	 * n 0xFF bytes, and 0x25 ending the row. pktData[0] holds how many times the row repeats, up
	 * to 60.
	 */
	private int encodeAndSend(int[] bmpNew, OutputStream outStream) {
		int[] pktHdr = { 0x8A, 0xC6, 0x94, 0x00 };
		int[] pktTail = new int[2];
		int[] decData = new int[48];
		int[] curRun = new int[48];
		int[] prevRun = new int[290];
		int[] pktData = new int[290];
		int dataLen = 0;
		int[] tmpData = new int[290];
		int pktCount = 1;
		int prevPktLen = 0;
		int ret;
		int cnt0, cnt1, len, mode, idx, pktLen, rptCnt, cksum;
		// Rows are encoded from the bottom of the bitmap upwards.
		for (int i = bitmapHeight - 1; i >= 0; i--) {
			byte[] buf1 = null;
			byte[] buf2 = null;
			byte[] buf3 = null;
			// Copies row i's 48 bytes. Row 0 of the array holds the first pixels read from the
			// stream, so the stream's last row is sent first.
			for (int k = 0; k < (bitmapWidth / 8); k++)
				decData[k] = bmpNew[(bitmapWidth / 8) * i + k];
			// mode is 0 at row start, 1 inside zero bytes, 2 inside 0xFF bytes, and 3 inside other
			// bytes. cnt0 and cnt1 count pending zero or 0xFF bytes not yet written. len counts
			// literal bytes held in curRun.
			cnt0 = cnt1 = len = mode = 0;
			idx = 1;
			for (int j = 0; j < (bitmapWidth / 8); j++) {
				// Process the data.
				switch (decData[j]) {
				case 0x00:
					if (mode == 0x00) {
						len = 0;
						cnt0 = 1;
						cnt1 = 0;
					} else if (mode == 0x01) {
						// A third zero after literal data closes the literal, so the zeros can
						// become a run token. One or two zeros between literals are folded into
						// the literal instead.
						if ((len != 0) && (cnt0 == 2)) {
							pktData[idx++] = 0x24; // control byte
							pktData[idx++] = len;
							for (int k = 0; k < len; k++)
								pktData[idx++] = curRun[k];
							len = cnt1 = 0;
							cnt0 = 3;
						} else
							cnt0++;
					} else if (mode == 0x02) {
						// Zeros ending a 0xFF stretch: with no literal pending, one or two 0xFF
						// bytes start a literal, while three or more go out as a 0x40 run token.
						if (len != 0) {
							if (cnt1 > 3) {
								pktData[idx++] = 0x24;
								pktData[idx++] = len;
								for (int k = 0; k < len; k++)
									pktData[idx++] = curRun[k];
								len = 0;
								pktData[idx++] = 0x40;
								pktData[idx++] = cnt1;
								cnt1 = 0;
								cnt0 = 1;
							} else { // Accumulate the same data.
								for (int k = 0; k < cnt1; k++)
									curRun[len + k] = 0xff;
								len = len + cnt1;
								cnt1 = 0;
								cnt0 = 1;
							}
						} else if (cnt1 < 3) { // Accumulate the same data.
							cnt0 = 1;
							curRun[0] = 0xff;
							curRun[1] = 0xff;
							len = cnt1;
							cnt1 = 0;
						} else { // Send ctrl+len
							pktData[idx++] = 0x40;
							pktData[idx++] = cnt1;
							cnt0 = 1;
							cnt1 = 0;
						}
					} else
						cnt0 = 1;
					mode = 0x01;
					break;
				case 0xFF:
				default:
					if (decData[j] == 0xff) {
						if (mode == 0x00) {
							len = 0;
							cnt1 = 1;
							cnt0 = 0;
						} else if (mode == 0x02) {
							if ((len != 0) && (cnt1 == 2)) {
								pktData[idx++] = 0x24;
								pktData[idx++] = len;
								for (int k = 0; k < len; k++)
									pktData[idx++] = curRun[k];
								len = cnt0 = 0;
								cnt1 = 3;
							} else
								cnt1++;
						} else if (mode == 0x01) {
							if (len != 0) {
								if (cnt0 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									len = 0;
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									cnt0 = 0;
									cnt1 = 1;
								} else { // Accumulate the same data.
									for (int k = 0; k < cnt0; k++)
										curRun[len + k] = 0x0;
									len = len + cnt0;
									cnt0 = 0;
									cnt1 = 1;
								}
							} else if (cnt0 < 3) { // Accumulate the same data.
								cnt1 = 1;
								curRun[0] = 0x00;
								curRun[1] = 0x00;
								len = cnt0;
								cnt0 = 0;
							} else { // Send ctrl+len
								pktData[idx++] = 0x5e;
								pktData[idx++] = cnt0;
								cnt1 = 1;
								cnt0 = 0;
							}
						} else
							cnt1 = 1;
						mode = 0x02;
					} else {
						if (mode == 0x00) {
							len = 1;
							cnt1 = cnt0 = 0;
							curRun[0] = decData[j];
						} else if (mode == 0x01) {
							if (len == 0) {
								if (cnt0 < 3) {
									curRun[0] = 0x00;
									if (cnt0 == 2) {
										curRun[1] = 0x00;
										curRun[2] = decData[j];
										len = 3;
									} else {
										curRun[1] = decData[j];
										len = 0x02;
									}
									cnt1 = cnt0 = 0;
								} else { // Send ctrl+len
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									curRun[0] = decData[j];
									cnt0 = cnt1 = 0;
									len = 1;
								}
							} else {
								if (cnt0 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									curRun[0] = decData[j];
									cnt0 = cnt1 = 0;
									len = 1;
								} else {
									curRun[len++] = 0x00;
									if (cnt0 == 2)
										curRun[len++] = 0x00;
									curRun[len++] = decData[j];
									cnt0 = cnt1 = 0;
								}
							}
						} else if (mode == 0x02) {
							if (len == 0) {
								if (cnt1 < 3) {
									curRun[0] = 0xff;
									if (cnt1 == 2) {
										curRun[1] = 0xff;
										curRun[2] = decData[j];
										len = 3;
									} else {
										curRun[1] = decData[j];
										len = 0x02;
									}
									cnt1 = cnt0 = 0;
								} else { // Send ctrl+len
									pktData[idx++] = 0x40;
									pktData[idx++] = cnt1;
									cnt0 = cnt1 = 0;
									curRun[0] = decData[j];
									len = 1;
								}
							} else {
								if (cnt1 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									pktData[idx++] = 0x40;
									pktData[idx++] = cnt1;
									cnt0 = cnt1 = 0;
									curRun[0] = decData[j];
									len = 1;
								} else {
									curRun[len++] = 0xff;
									if (cnt1 == 2)
										curRun[len++] = 0xff;
									cnt0 = cnt1 = 0;
									curRun[len++] = decData[j];
								}
							}
						} else if (mode == 0x03) {
							curRun[len++] = decData[j];
							cnt0 = cnt1 = 0;
						}
						mode = 0x03;
					}
					break;
				}
			}
			// At row end, a trailing zero run of three or more becomes a 0x5e token, and one or
			// two trailing zeros are counted into the literal's length byte. For example, an
			// all-zero row ends in mode 1 with cnt0 at 48, giving 5e 30 25 after pktData[0], so
			// pktLen is 4.
			if (mode == 0x01) {
				if (len != 0) {
					if (cnt0 > 2) {
						pktData[idx++] = 0x24;
						pktData[idx++] = len;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x5e;
						pktData[idx++] = cnt0;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = len + cnt0;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x00;
						if (cnt0 == 2)
							pktData[idx++] = 0x00;
					}
				} else {
					if (cnt0 > 2) {
						pktData[idx++] = 0x5e;
						pktData[idx++] = cnt0;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = cnt0;
						pktData[idx++] = 0x00;
						if (cnt0 == 2)
							pktData[idx++] = 0x00;
					}
				}
			} else if (mode == 0x02) {
				if (len != 0) {
					if (cnt1 > 2) {
						pktData[idx++] = 0x24;
						pktData[idx++] = len;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x40;
						pktData[idx++] = cnt1;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = len + cnt1;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0xff;
						if (cnt1 == 2)
							pktData[idx++] = 0xff;
					}
				} else {
					if (cnt1 > 2) {
						pktData[idx++] = 0x40;
						pktData[idx++] = cnt1;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = cnt1;
						pktData[idx++] = 0xff;
						if (cnt1 == 2)
							pktData[idx++] = 0xff;
					}
				}
			} else {
				pktData[idx++] = 0x24;
				pktData[idx++] = len;
				for (int k = 0; k < len; k++)
					pktData[idx++] = curRun[k];
			}
			pktData[idx++] = 0x25; // end of line
			pktLen = idx;

			// Check for repetitions
			rptCnt = 0;
			// A row counts as a repeat only if its tokens equal the stored previous row from index
			// 1 on; index 0 is skipped because it holds the repeat count.
			if (prevPktLen == pktLen) {
				rptCnt = 1;
				for (int k = 1; k < pktLen; k++)
					if (prevRun[k] != pktData[k]) {
						rptCnt = 0;
						break;
					}
			}

			// A new row appends the previous row, with its final repeat count, to tmpData and
			// stores itself with count 1. The first row has nothing to append because prevPktLen
			// is still 0.
			if (rptCnt == 0) {
				if (prevPktLen != 0) {
					// If appending would exceed 240 bytes, the data gathered so far is closed into
					// header, data and tail arrays for sending below, and tmpData starts over.
					if ((dataLen + prevPktLen) > maxPacketLength) {
						pktHdr[3] = dataLen;
						ret = PR_FAIL;
						try {
							buf1 = new byte[pktHdr.length];
							for (int k = 0; k < pktHdr.length; k++)
								buf1[k] = (byte) pktHdr[k];
							// The checksum is the XOR of the data bytes with 0x0d, dataLen and the
							// 0x04 end byte.
							cksum = checksum(tmpData, dataLen) ^ 0x0d
									^ dataLen ^ 0x04;
							buf2 = new byte[dataLen];
							for (int k = 0; k < dataLen; k++)
								buf2[k] = (byte) tmpData[k];
							pktTail[0] = 0x04;
							pktTail[1] = cksum;
							buf3 = new byte[2];
							for (int k = 0; k < 2; k++)
								buf3[k] = (byte) pktTail[k];
							dataLen = 0;
						} catch (Exception e) {
							return ret;
						}
					}
					// Copy previous packet data.
					System.arraycopy(prevRun, 0, tmpData, dataLen, prevPktLen);
					dataLen = dataLen + prevPktLen;
				}
				// Copy current packet data to prev data
				for (int k = 0; k < pktLen; k++)
					prevRun[k] = pktData[k];
				prevRun[0] = 1;
			} else {
				// prevRun[0] counts the repeats of the row
				if (prevRun[0] >= 60) {
					// Once the count has reached 60, the row goes into tmpData with count 60 and
					// restarts at 1 after the increment. So 100 identical blank rows yield two
					// entries, with counts 60 and 40, each followed by 5e 30 25: 8 data bytes in
					// one final packet.
					if ((dataLen + pktLen) > maxPacketLength) {
						pktHdr[3] = dataLen;
						ret = PR_FAIL;
						try {
							buf1 = new byte[pktHdr.length];
							for (int k = 0; k < pktHdr.length; k++)
								buf1[k] = (byte) pktHdr[k];
							cksum = checksum(tmpData, dataLen) ^ 0x0d
									^ dataLen ^ 0x04;
							buf2 = new byte[dataLen];
							for (int k = 0; k < dataLen; k++)
								buf2[k] = (byte) tmpData[k];
							pktTail[0] = 0x04;
							pktTail[1] = cksum;
							buf3 = new byte[2];
							for (int k = 0; k < 2; k++)
								buf3[k] = (byte) pktTail[k];
							dataLen = 0;
						} catch (Exception e) {
							return ret;
						}
					}
					System.arraycopy(prevRun, 0, tmpData, dataLen, pktLen);
					dataLen = dataLen + pktLen;
					prevRun[0] = 0;
				}
				prevRun[0]++;
			}

			// buf1 to buf3 are set only on a row that closed a packet, so most rows send nothing
			// here.
			int fullLen = 0;
			if (buf1 != null)
				fullLen += buf1.length;
			if (buf2 != null)
				fullLen += buf2.length;
			if (buf3 != null)
				fullLen += buf3.length;
			byte[] bufFull = new byte[fullLen];
			int pos = 0;
			if (buf1 != null) {
				System.arraycopy(buf1, 0, bufFull, pos, buf1.length);
				pos += buf1.length;
			}
			if (buf2 != null) {
				System.arraycopy(buf2, 0, bufFull, pos, buf2.length);
				pos += buf2.length;
			}
			if (buf3 != null) {
				System.arraycopy(buf3, 0, bufFull, pos, buf3.length);
			}
			if (bufFull.length > 0) {
				// the checksum byte is not sent
				byte[] bufferData = new byte[bufFull.length - 1];
				System.arraycopy(bufFull, 0, bufferData, 0, bufFull.length - 1);
				if (help)
					Log.d(TAG, "Current Packet <" + pktCount++ + "> :\n"
							+ HexString.bufferToHex(bufferData));
				ret = sendPacket(outStream, bufferData);
				if (ret != PR_SUCCESS)
					return ret;
			}
			prevPktLen = pktLen;
		}

		// The last packet of a bitmap.
		System.arraycopy(prevRun, 0, tmpData, dataLen, prevPktLen);
		// The pending row is always appended here, so the final packet holds at least one row
		// entry.
		dataLen = dataLen + prevPktLen;
		pktHdr[3] = dataLen;

		ret = PR_FAIL;
		byte[] buf1;
		byte[] buf2;
		byte[] buf3;
		try {
			buf1 = new byte[pktHdr.length];
			for (int k = 0; k < pktHdr.length; k++)
				buf1[k] = (byte) pktHdr[k];
			cksum = checksum(tmpData, dataLen) ^ 0x0d ^ dataLen ^ 0x04;
			buf2 = new byte[dataLen];
			for (int k = 0; k < dataLen; k++)
				buf2[k] = (byte) tmpData[k];
			pktTail[0] = 0x04;
			pktTail[1] = cksum;
			buf3 = new byte[2];
			for (int k = 0; k < 2; k++)
				buf3[k] = (byte) pktTail[k];
		} catch (Exception e) {
			return ret;
		}

		byte[] bufFull = new byte[buf1.length + buf2.length + buf3.length];
		System.arraycopy(buf1, 0, bufFull, 0, buf1.length);
		System.arraycopy(buf2, 0, bufFull, buf1.length, buf2.length);
		System.arraycopy(buf3, 0, bufFull, buf1.length + buf2.length,
				buf3.length);

		if (bufFull.length > 0) {
			byte[] bufferData = new byte[bufFull.length - 1];

			System.arraycopy(bufFull, 0, bufferData, 0, bufFull.length - 1);

			if (help)
				Log.d(TAG, "Current Packet <" + pktCount + "> :\n"
						+ HexString.bufferToHex(bufferData));

			ret = sendPacket(outStream, bufferData);

			if (help)
				Log.d("value2", "value1" + ret);

		} else
			ret = 0;

		return ret;
	}

	/**
	 * Sends logArr from packetIndex onward, one write and one reply per packet, with a 50 ms gap
	 * before each write. An IOException counts as reply 0, which ends the loop. packetIndex keeps
	 * the index of the packet that failed, or logArr.length when all succeeded. On success
	 * needsRebuild is set, so loopToPrint builds the next line's packets. A timeout returns at
	 * once without updating packetIndex.
	 */
	private int sendPackets(byte[][] logArr) {
		int val = PR_NO_RESPONSE;

		// start off at the last packet.
		int i = packetIndex;
		byte[] curBuf = new byte[10];

		needsRebuild = false;

		for (; i < logArr.length; i++) {
			if (help)
				Log.d(TAG, "Packet=" + HexString.bufferToHex(logArr[i]));
			timedOut = false;
			try {
				output.flush();
				SystemClock.sleep(50);
				startTimeout();
				output.write(logArr[i]);

				SystemClock.sleep(5);
				synchronized (input) {
					do {
						if (timedOut) {
							stopTimeout();
							return PR_NO_RESPONSE;
						}
					} while (input.available() <= 0);
					stopTimeout();
					input.read(curBuf);
				}

				if (help)
					Log.d(TAG, " sendPrinterPackets success"
							+ HexString.bufferToHex(curBuf));

			} catch (IOException e) {
				if (help)
					Log.d(TAG, "exception in send data");
				e.printStackTrace();
				stopTimeout();
				curBuf[0] = 0;
			}
			if (curBuf[0] != (byte) 0x80) {
				break;
			}
		}
		packetIndex = i;
		if (curBuf[0] == (byte) 0x80) {
			if(help) Log.d(TAG, "Printer Success");
			if(help) Log.d(TAG, "Packetcount is " + packetIndex);
			needsRebuild = true;
			val = PR_SUCCESS;
		} else
			val = statusToCode(curBuf[0]);

		return val;
	}

	/**
	 * Splits the text into lines of at most wrapLength characters, the last
	 * line first when rightAlign is set.
	 */
	private static String wrapText(String mainText, int wrapLength, boolean rightAlign) {

		// For example, "ABCDEFGHIJ" with wrapLength 4 gives the pieces ABCD, EFGH and IJ. They are
		// joined as ABCD\nEFGH\nIJ, or as IJ\nEFGH\nABCD when rightAlign is set. An empty string
		// yields no pieces and returns an empty string; wrapLength must be positive.
		int textLength = mainText.length();
		int noOfLines = textLength/wrapLength + (textLength%wrapLength == 0 ? 0 : 1);
		String[] wrapTextArray = new String[noOfLines];
		for(int i = 0; i < noOfLines; i++) {
			wrapTextArray[i] = mainText.substring(i*wrapLength, Math.min((i+1)*wrapLength, mainText.length()));
		}
		String temp = "";
		if(rightAlign) {
			for(int loop = wrapTextArray.length-1; loop>=0; loop--) {
				if(loop == 0) {
					temp = temp + wrapTextArray[loop];
				} else {
					temp = temp + wrapTextArray[loop] + "\n";
				}
			}
		} else {
			for(int loop = 0; loop<wrapTextArray.length; loop++) {
				if(loop == wrapTextArray.length-1) {
					temp = temp + wrapTextArray[loop];
				} else {
					temp = temp + wrapTextArray[loop] + "\n";
				}
			}
		}		
		return temp;
	}

	/**
	 * Returns a new array one byte longer with aByte first; bytes itself is left unchanged.
	 */
	private static byte[] prependByte(byte aByte, byte[] bytes) {
		byte[] retArr = new byte[bytes.length + 1];
		retArr[0] = aByte;
		System.arraycopy(bytes, 0, retArr, 1, bytes.length);
		return retArr;
	}

	/**
	 * Returns a new array of count copies of fillByte; buildTextPackets uses it to give every line
	 * the same font byte.
	 */
	private static byte[] filledBytes(int count, byte fillByte) {
		byte[] byteArr = new byte[count];
		for (int i = 0; i < byteArr.length; i++) {
			byteArr[i] = fillByte;
		}
		return byteArr;
	}

	/**
	 * Works like convertAndPrint but builds packets instead of sending them. It accepts widths 1
	 * to 384 and a positive height, so a top-down bitmap with negative height is refused. It reads
	 * all remaining bytes and checks there are enough for every pixel. Failures return null with
	 * returnCode set; success returns buildBitmapPackets' result with returnCode PR_SUCCESS.
	 */
	private byte[][] readBitmapPackets(File bmpFile, InputStream inStrm) {
		if(help) Log.d(TAG,">>>>>>>>> convertAndPrintNew...");

		InputStream inStream = null;
		int w, data;
		int rgb[] = new int[4];
		int mask, byteIndex;
		ByteBuffer buffer;
		int pixelIndex = 0;
		byte[][] bitmapPackets;
		try {
			inStream = inStrm;
			if ((bitmapWidth <= 0) || (bitmapWidth > 384) || (bitmapHeight <= 0)) {
				Log.e(TAG, "Size not Supported  Width: " + bitmapWidth
						+ ", Height: " + bitmapHeight);
				returnCode = PR_BMP_FILE_NOT_FOUND;
				inStream.close();
				return null;
			}

			int pixSize = is24Bit ? 3 : 4;

			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2 >....!");
			byte[] byBuff = new byte[8 * 1024];
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2a >....!");
			buffer = new ByteBuffer();
			while (true) {
				int bData = inStream.read(byBuff);
				if (bData < 0)
					break;
				buffer.appendBytes(byBuff, bData);
			}
			byBuff = buffer.getBuffer();
			// Computed in long so a large width times height cannot wrap. For example, 384 × 100 ×
			// 3 needs 115200 bytes.
			if ((long) bitmapWidth * bitmapHeight * pixSize > byBuff.length) {
				Log.e(TAG, "Pixel data too short for Width: " + bitmapWidth
						+ ", Height: " + bitmapHeight);
				returnCode = PR_BMP_FILE_NOT_FOUND;
				return null;
			}
			int[] binToDec = new int[bitmapWidth * bitmapHeight / 8];
			if (help)
				Log.d(TAG, ">>>>>>>> AFTER new size.....< 2b >....!");
			mask = 0x80;
			byteIndex = 0;
			w = 0;
			data = 0;
			while (pixelIndex < (bitmapWidth * bitmapHeight)) {
				// pixel bytes are taken signed
				rgb[0] = byBuff[byteIndex];
				rgb[1] = byBuff[byteIndex + 1];
				rgb[2] = byBuff[byteIndex + 2];
				byteIndex = byteIndex + pixSize;
				if (((rgb[0] ^ 0xff) > 90) && ((rgb[1] ^ 0xff) > 90)
						&& ((rgb[2] ^ 0xff) > 90)) {
					data = data | mask;
				}
				mask = mask >> 1;
				if (mask == 0x0) {
					mask = 0x80;
					binToDec[w++] = data;
					data = 0;
				}
				pixelIndex++;
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
					if (help)
						Log.d(TAG, "Image Pack Exception in packet formation\n");
				}
			}

			int handler = (binToDec.length % 48);
			if (help)
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");
			if (help)
				Log.d(TAG, "The bmpbuffer after decoding - Length: "
						+ binToDec.length + ", is multiple of 48....> "
						+ handler);
			if (help)
				Log.d(TAG, "~~~~~~~~~~~~~~~~~~~~");

			bitmapPackets = buildBitmapPackets(binToDec);
		} catch (FileNotFoundException e1) {
			if (help)
				Log.d(TAG, "Exception File IO occoured");
			returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			returnCode = PR_FAIL;
			return null;
		}
		returnCode = PR_SUCCESS;
		return bitmapPackets;
	}

	/**
	 * Turns one TextLine into framed pages. Each line becomes the font byte plus a fixed 24- or
	 * 42-byte field, and every `lines` lines form one packet. For example, 6 lines at 4 per page
	 * give 2 packets, the second holding 2 lines; a full small-font page is 4 × 43 + 3 = 175
	 * bytes.
	 */
	private byte[][] buildTextPackets(String text, byte size, byte lines,
			boolean eighty) {
		byte[][] retArr;

		byte[][] strlines = splitLines(text, eighty);
		byte[] lineSize = filledBytes(strlines.length, size);

		for (int i = 0; i < strlines.length; i++) {
			strlines[i] = prependByte(lineSize[i], strlines[i]);
		}

		int pagesNeeded;
		int totalLines = strlines.length;
		// Ceiling division. lines must be nonzero; loopToPrint passes 4.
		if (totalLines % lines == 0) {
			pagesNeeded = totalLines / lines;
		} else {
			pagesNeeded = totalLines / lines + 1;
		}
		retArr = new byte[pagesNeeded][];
		int lineCounter = 0;
		for (int i = 0; i < pagesNeeded; i++) {
			int linesInThisPage = lines;
			if (i == (pagesNeeded - 1)) { // last page
				linesInThisPage = (byte) (totalLines - lineCounter);
			}
			ByteBuffer pageData = new ByteBuffer();
			for (int l = 0; l < linesInThisPage; l++) {
				pageData.appendBytes(strlines[lineCounter]);
				lineCounter++;
			}
			byte[] packetData = wrapPacket(pageData.getBuffer());
			retArr[i] = packetData;
		}
		return retArr;
	}

	/**
	 * Splits at every \n and keeps empty pieces, so "A\n\nB" gives A, an empty line, and B, and a
	 * trailing newline adds one blank line at the end. eighty picks field width 0x2a (42) for the
	 * small fonts, otherwise 0x18 (24).
	 */
	private static byte[][] splitLines(String text, boolean eighty) {
		int start = 0;
		Vector retVect = new Vector();
		while (true) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			retVect.addElement(text.substring(start, end));
			if (end == text.length()) {
				break;
			}
			start = end + 1;
		}

		if (eighty) {
			return toPacketArray(retVect, (byte) 0x2a);
		} else {
			return toPacketArray(retVect, (byte) 0x18);
		}
	}

	/**
	 * Each line is encoded with the platform default charset, truncated to size bytes, and padded
	 * with spaces. For example, "HELLO" in a 24-byte field is 5 bytes followed by 19 spaces, and a
	 * 50-byte line keeps only its first 24 bytes.
	 */
	private static byte[][] toPacketArray(Vector textLines, byte size) {
		byte[][] lines = new byte[textLines.size()][size];
		for (int i = 0; i < lines.length; i++) {
			byte[] temp = ((String) textLines.elementAt(i)).getBytes();
			int diff = size;
			int lengthLeft = temp.length;

			if (lengthLeft > diff) {
				lengthLeft = diff;
			}
			System.arraycopy(temp, 0, lines[i], 0, lengthLeft);
			for (int count = diff - 1; count >= lengthLeft; count--) {
				lines[i][count] = (byte) 0x20;
			}
		}
		return lines;
	}

	/**
	 * Builds len packets, each one blank large-font line: font byte 0x90 and 24 spaces. Every slot
	 * refers to the same array, so changing one changes all.
	 */
	private byte[][] blankPackets(short len) {
		byte[][] retArr = new byte[len][];

		byte[] blank = wrapPacket(new byte[] { (byte) 0x90, 0x20, 0x20, 0x20,
				0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
				0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
				0x20 });
		for (int i = 0; i < retArr.length; i++) {
			retArr[i] = blank;
		}
		return retArr;
	}

	/**
	 * Uses the same row encoding and grouping as encodeAndSend, but closed packets go into a
	 * 2000-slot table instead of being sent; the table is trimmed to packetCount at the end. Each
	 * stored packet lacks its checksum byte, like the packets encodeAndSend sends.
	 */
	private byte[][] buildBitmapPackets(int[] bmpNew) {
		if (help)
			Log.d(TAG, "finalPacketFnNew...");

		int pktLogCount = 1;
		byte[][] packet = new byte[2000][];
		int packetCount = 0;
		int[] pktHdr = { 0x8A, 0xC6, 0x94, 0x00 };
		int[] pktTail = new int[2];
		int[] decData = new int[48];
		int[] curRun = new int[48];
		int[] prevRun = new int[290];
		int[] pktData = new int[290];
		int dataLen = 0;
		int[] tmpData = new int[290];
		int prevPktLen = 0;
		int cnt0, cnt1, len, mode, idx, pktLen, rptCnt, cksum;
		// Rows are encoded from the bottom of the bitmap upwards.
		for (int i = bitmapHeight - 1; i >= 0; i--) {
			byte[] buf1 = null;
			byte[] buf2 = null;
			byte[] buf3 = null;
			for (int k = 0; k < (bitmapWidth / 8); k++)
				decData[k] = bmpNew[(bitmapWidth / 8) * i + k];
			cnt0 = cnt1 = len = mode = 0;
			idx = 1;
			for (int j = 0; j < (bitmapWidth / 8); j++) {
				// Process the data.
				switch (decData[j]) {
				case 0x00:
					if (mode == 0x00) {
						len = 0;
						cnt0 = 1;
						cnt1 = 0;
					} else if (mode == 0x01) {
						if ((len != 0) && (cnt0 == 2)) {
							pktData[idx++] = 0x24; // control byte
							pktData[idx++] = len;
							for (int k = 0; k < len; k++)
								pktData[idx++] = curRun[k];
							len = cnt1 = 0;
							cnt0 = 3;
						} else
							cnt0++;
					} else if (mode == 0x02) {
						if (len != 0) {
							if (cnt1 > 3) {
								pktData[idx++] = 0x24;
								pktData[idx++] = len;
								for (int k = 0; k < len; k++)
									pktData[idx++] = curRun[k];
								len = 0;
								pktData[idx++] = 0x40;
								pktData[idx++] = cnt1;
								cnt1 = 0;
								cnt0 = 1;
							} else { // Accumulate the same data.
								for (int k = 0; k < cnt1; k++)
									curRun[len + k] = 0xff;
								len = len + cnt1;
								cnt1 = 0;
								cnt0 = 1;
							}
						} else if (cnt1 < 3) { // Accumulate the same data.
							cnt0 = 1;
							curRun[0] = 0xff;
							curRun[1] = 0xff;
							len = cnt1;
							cnt1 = 0;
						} else { // Send ctrl+len
							pktData[idx++] = 0x40;
							pktData[idx++] = cnt1;
							cnt0 = 1;
							cnt1 = 0;
						}
					} else
						cnt0 = 1;
					mode = 0x01;
					break;
				case 0xFF:
				default:
					if (decData[j] == 0xff) {
						if (mode == 0x00) {
							len = 0;
							cnt1 = 1;
							cnt0 = 0;
						} else if (mode == 0x02) {
							if ((len != 0) && (cnt1 == 2)) {
								pktData[idx++] = 0x24;
								pktData[idx++] = len;
								for (int k = 0; k < len; k++)
									pktData[idx++] = curRun[k];
								len = cnt0 = 0;
								cnt1 = 3;
							} else
								cnt1++;
						} else if (mode == 0x01) {
							if (len != 0) {
								if (cnt0 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									len = 0;
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									cnt0 = 0;
									cnt1 = 1;
								} else { // Accumulate the same data.
									for (int k = 0; k < cnt0; k++)
										curRun[len + k] = 0x0;
									len = len + cnt0;
									cnt0 = 0;
									cnt1 = 1;
								}
							} else if (cnt0 < 3) { // Accumulate the same data.
								cnt1 = 1;
								curRun[0] = 0x00;
								curRun[1] = 0x00;
								len = cnt0;
								cnt0 = 0;
							} else { // Send ctrl+len
								pktData[idx++] = 0x5e;
								pktData[idx++] = cnt0;
								cnt1 = 1;
								cnt0 = 0;
							}
						} else
							cnt1 = 1;
						mode = 0x02;
					} else {
						if (mode == 0x00) {
							len = 1;
							cnt1 = cnt0 = 0;
							curRun[0] = decData[j];
						} else if (mode == 0x01) {
							if (len == 0) {
								if (cnt0 < 3) {
									curRun[0] = 0x00;
									if (cnt0 == 2) {
										curRun[1] = 0x00;
										curRun[2] = decData[j];
										len = 3;
									} else {
										curRun[1] = decData[j];
										len = 0x02;
									}
									cnt1 = cnt0 = 0;
								} else { // Send ctrl+len
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									curRun[0] = decData[j];
									cnt0 = cnt1 = 0;
									len = 1;
								}
							} else {
								if (cnt0 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									pktData[idx++] = 0x5e;
									pktData[idx++] = cnt0;
									curRun[0] = decData[j];
									cnt0 = cnt1 = 0;
									len = 1;
								} else {
									curRun[len++] = 0x00;
									if (cnt0 == 2)
										curRun[len++] = 0x00;
									curRun[len++] = decData[j];
									cnt0 = cnt1 = 0;
								}
							}
						} else if (mode == 0x02) {
							if (len == 0) {
								if (cnt1 < 3) {
									curRun[0] = 0xff;
									if (cnt1 == 2) {
										curRun[1] = 0xff;
										curRun[2] = decData[j];
										len = 3;
									} else {
										curRun[1] = decData[j];
										len = 0x02;
									}
									cnt1 = cnt0 = 0;
								} else { // Send ctrl+len
									pktData[idx++] = 0x40;
									pktData[idx++] = cnt1;
									cnt0 = cnt1 = 0;
									curRun[0] = decData[j];
									len = 1;
								}
							} else {
								if (cnt1 > 3) {
									pktData[idx++] = 0x24;
									pktData[idx++] = len;
									for (int k = 0; k < len; k++)
										pktData[idx++] = curRun[k];
									pktData[idx++] = 0x40;
									pktData[idx++] = cnt1;
									cnt0 = cnt1 = 0;
									curRun[0] = decData[j];
									len = 1;
								} else {
									curRun[len++] = 0xff;
									if (cnt1 == 2)
										curRun[len++] = 0xff;
									cnt0 = cnt1 = 0;
									curRun[len++] = decData[j];
								}
							}
						} else if (mode == 0x03) {
							curRun[len++] = decData[j];
							cnt0 = cnt1 = 0;
						}
						mode = 0x03;
					}
					break;
				}
			}
			if (mode == 0x01) {
				if (len != 0) {
					if (cnt0 > 2) {
						pktData[idx++] = 0x24;
						pktData[idx++] = len;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x5e;
						pktData[idx++] = cnt0;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = len + cnt0;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x00;
						if (cnt0 == 2)
							pktData[idx++] = 0x00;
					}
				} else {
					if (cnt0 > 2) {
						pktData[idx++] = 0x5e;
						pktData[idx++] = cnt0;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = cnt0;
						pktData[idx++] = 0x00;
						if (cnt0 == 2)
							pktData[idx++] = 0x00;
					}
				}
			} else if (mode == 0x02) {
				if (len != 0) {
					if (cnt1 > 2) {
						pktData[idx++] = 0x24;
						pktData[idx++] = len;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0x40;
						pktData[idx++] = cnt1;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = len + cnt1;
						for (int k = 0; k < len; k++)
							pktData[idx++] = curRun[k];
						pktData[idx++] = 0xff;
						if (cnt1 == 2)
							pktData[idx++] = 0xff;
					}
				} else {
					if (cnt1 > 2) {
						pktData[idx++] = 0x40;
						pktData[idx++] = cnt1;
					} else {
						pktData[idx++] = 0x24;
						pktData[idx++] = cnt1;
						pktData[idx++] = 0xff;
						if (cnt1 == 2)
							pktData[idx++] = 0xff;
					}
				}
			} else {
				pktData[idx++] = 0x24;
				pktData[idx++] = len;
				for (int k = 0; k < len; k++)
					pktData[idx++] = curRun[k];
			}
			pktData[idx++] = 0x25; // end of line
			pktLen = idx;

			// Check for repetitions
			rptCnt = 0;
			if (prevPktLen == pktLen) {
				rptCnt = 1;
				for (int k = 1; k < pktLen; k++)
					if (prevRun[k] != pktData[k]) {
						rptCnt = 0;
						break;
					}
			}

			if (rptCnt == 0) {
				if (prevPktLen != 0) {
					if ((dataLen + prevPktLen) > maxPacketLength) {
						pktHdr[3] = dataLen;
						try {
							buf1 = new byte[pktHdr.length];
							for (int k = 0; k < pktHdr.length; k++)
								buf1[k] = (byte) pktHdr[k];
							cksum = checksum(tmpData, dataLen) ^ 0x0d
									^ dataLen ^ 0x04;
							buf2 = new byte[dataLen];
							for (int k = 0; k < dataLen; k++)
								buf2[k] = (byte) tmpData[k];
							pktTail[0] = 0x04;
							pktTail[1] = cksum;
							buf3 = new byte[2];
							for (int k = 0; k < 2; k++)
								buf3[k] = (byte) pktTail[k];
						} catch (Exception e) {
						}
						// dataLen resets here, after the try, whereas encodeAndSend resets it
						// inside; either way the previous row then starts the new packet.
						dataLen = 0;
					}
					// Copy previous packet data.
					System.arraycopy(prevRun, 0, tmpData, dataLen, prevPktLen);
					dataLen = dataLen + prevPktLen;
				}
				// Copy current packet data to prev data
				for (int k = 0; k < pktLen; k++)
					prevRun[k] = pktData[k];
				prevRun[0] = 1;
			} else {
				// prevRun[0] counts the repeats of the row
				if (prevRun[0] >= 60) {
					if ((dataLen + pktLen) > maxPacketLength) {
						pktHdr[3] = dataLen;
						try {
							buf1 = new byte[pktHdr.length];
							for (int k = 0; k < pktHdr.length; k++)
								buf1[k] = (byte) pktHdr[k];
							cksum = checksum(tmpData, dataLen) ^ 0x0d
									^ dataLen ^ 0x04;
							buf2 = new byte[dataLen];
							for (int k = 0; k < dataLen; k++)
								buf2[k] = (byte) tmpData[k];
							pktTail[0] = 0x04;
							pktTail[1] = cksum;
							buf3 = new byte[2];
							for (int k = 0; k < 2; k++)
								buf3[k] = (byte) pktTail[k];
						} catch (Exception e) {
						}
						dataLen = 0;
					}
					System.arraycopy(prevRun, 0, tmpData, dataLen, pktLen);
					dataLen = dataLen + pktLen;
					prevRun[0] = 0;
				}
				prevRun[0]++;
			}

			int fullLen = 0;
			if (buf1 != null)
				fullLen += buf1.length;
			if (buf2 != null)
				fullLen += buf2.length;
			if (buf3 != null)
				fullLen += buf3.length;
			byte[] bufFull = new byte[fullLen];
			int pos = 0;
			if (buf1 != null) {
				System.arraycopy(buf1, 0, bufFull, pos, buf1.length);
				pos += buf1.length;
			}
			if (buf2 != null) {
				System.arraycopy(buf2, 0, bufFull, pos, buf2.length);
				pos += buf2.length;
			}
			if (buf3 != null) {
				System.arraycopy(buf3, 0, bufFull, pos, buf3.length);
			}
			if (bufFull.length > 0) {
				if (help)
					Log.d(TAG, "==================================================");
				if (help)
					Log.d(TAG, "Packet :" + pktLogCount++ + " Length : "
							+ bufFull.length);
				if (help)
					Log.d(TAG, "Packet Data :\n"
							+ HexString.bufferToHex(bufFull, 0, bufFull.length));
				// the checksum byte is not kept
				packet[packetCount] = new byte[bufFull.length - 1];
				System.arraycopy(bufFull, 0, packet[packetCount], 0,
						bufFull.length - 1);
				packetCount++;
			}
			prevPktLen = pktLen;
		}

		// The last packet of a bitmap.
		System.arraycopy(prevRun, 0, tmpData, dataLen, prevPktLen);
		dataLen = dataLen + prevPktLen;
		pktHdr[3] = dataLen;

		byte[] buf1 = null;
		byte[] buf2 = null;
		byte[] buf3 = null;
		try {
			buf1 = new byte[pktHdr.length];
			for (int k = 0; k < pktHdr.length; k++)
				buf1[k] = (byte) pktHdr[k];
			cksum = checksum(tmpData, dataLen) ^ 0x0d ^ dataLen ^ 0x04;
			buf2 = new byte[dataLen];
			for (int k = 0; k < dataLen; k++)
				buf2[k] = (byte) tmpData[k];
			pktTail[0] = 0x04;
			pktTail[1] = cksum;
			buf3 = new byte[2];
			for (int k = 0; k < 2; k++)
				buf3[k] = (byte) pktTail[k];
		} catch (Exception e) {
		}

		int fullLen = 0;
		if (buf1 != null)
			fullLen += buf1.length;
		if (buf2 != null)
			fullLen += buf2.length;
		if (buf3 != null)
			fullLen += buf3.length;
		byte[] bufFull = new byte[fullLen];
		int pos = 0;
		if (buf1 != null) {
			System.arraycopy(buf1, 0, bufFull, pos, buf1.length);
			pos += buf1.length;
		}
		if (buf2 != null) {
			System.arraycopy(buf2, 0, bufFull, pos, buf2.length);
			pos += buf2.length;
		}
		if (buf3 != null) {
			try {
				System.arraycopy(buf3, 0, bufFull, pos, buf3.length);
			} catch (Exception e) {
				if (help)
					Log.d(TAG, "Error in logo packet...");
				e.printStackTrace();
			}
		}

		if (bufFull.length > 0) {
			packet[packetCount] = new byte[bufFull.length - 1];
			System.arraycopy(bufFull, 0, packet[packetCount], 0,
					bufFull.length - 1);
			packetCount++;
		}
		if (help)
			Log.d(TAG, "Total packets : " + packetCount);

		byte[][] picArr;
		try {
			// Copies the filled slots into an array of exactly packetCount entries.
			picArr = new byte[packetCount][];
			if (help)
				Log.d(TAG, "\n<><><><><><><><><><><><><><><><><><><><><><><>");
			if (help)
				Log.d(TAG, "Total Packets: " + picArr.length);
			for (int k = 0; k < packetCount; k++) {
				int currLen = packet[k].length;
				picArr[k] = new byte[currLen];

				if (help)
					Log.d(TAG, "Row : " + k + " Curr Len : " + currLen);
				System.arraycopy(packet[k], 0, picArr[k], 0, currLen);
				if (help)
					Log.d(TAG,
							"Content : " + HexString.bufferToHex(picArr[k]));

			}
			if (help)
				Log.d(TAG,"\n************************************************");
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = PR_FAIL;
			return null;
		}
		returnCode = PR_SUCCESS;
		return picArr;
	}

	/**
	 * Joins two bytes as hex text and parses it in base 16. With bigEndian false the bytes swap,
	 * so {0x18, 0x00} reads as 0x0018, which is 24.
	 */
	private int readShort(byte[] buffer, int pos, boolean bigEndian) {
		byte[] bytes = new byte[2];
		if (bigEndian) {
			bytes[0] = buffer[pos];
			bytes[1] = buffer[pos + 1];
		} else {
			bytes[0] = buffer[pos + 1];
			bytes[1] = buffer[pos];
		}
		String value = HexString.bufferToHex(bytes);
		return Integer.parseInt(value, 16);
	}

	/**
	 * Reads the 14-byte file header (signature at 0, file size at 2, pixel offset at 10) and the
	 * 40-byte info header (header size, width, height, bit count and image size at offsets 0, 4,
	 * 8, 14 and 20). Only 24- and 32-bit data passes. Fifty-four bytes are consumed here, so a
	 * pixel offset of 138 skips 84 more, leaving the stream at the first pixel byte.
	 */
	private boolean readBmpHeader(File bmpFile, InputStream inStrm) {
		byte[] header = new byte[14]; // BMP Header
		byte[] infoheader = new byte[40]; // DIB Header

		try {
			int bData;
			bData = inStrm.read(header, 0, 14);
			if (bData > 0 || bData == 14) {
				byte[] temp = new byte[2];
				System.arraycopy(header, 0, temp, 0, 2);
				bmpSignature = readShort(temp, 0, false);
				temp = new byte[4];
				System.arraycopy(header, 2, temp, 0, 4);
				fileSize = readInt(temp, 0, false);
				temp = new byte[4];
				System.arraycopy(header, 10, temp, 0, 4);
				pixelOffset = readInt(temp, 0, false);

				// Any signature other than 0x4D42, read little-endian, closes the stream and
				// fails.
				if (0x4D42 != bmpSignature) {
					inStrm.close();
					return false;
				}
				bData = inStrm.read(infoheader, 0, 40);
				if (bData > 0 || bData == 40) {
					temp = new byte[4];
					System.arraycopy(infoheader, 0, temp, 0, 4);
					headerSize = readInt(temp, 0, false);
					temp = new byte[4];
					System.arraycopy(infoheader, 4, temp, 0, 4);
					bitmapWidth = readInt(temp, 0, false);
					temp = new byte[4];
					System.arraycopy(infoheader, 8, temp, 0, 4);
					bitmapHeight = readInt(temp, 0, false);
					temp = new byte[2];
					System.arraycopy(infoheader, 14, temp, 0, 2);
					is24Bit = false;
					// The bit count is compared as raw bytes: 18 00 means 24 bits and 20 00 means
					// 32; anything else fails.
					if (temp[0] == (byte) 0x18 && temp[1] == (byte) 0) {
						is24Bit = true;
						if (help)
							Log.d(TAG, "By Data Image is of 24 bit\n");
					} else if (temp[0] == (byte) 0x20 && temp[1] == (byte) 0) {
						is24Bit = false;
						if (help)
							Log.d(TAG, "By Data Image is of 32 bit\n");
					} else {
						if (help)
							Log.d(TAG, "By Data Image is of UNKNOWN bit\n");
						return false;
					}
					bitsPerPixel = readShort(temp, 0, false);
					temp = new byte[4];
					System.arraycopy(infoheader, 20, temp, 0, 4);
					imageSize = readInt(temp, 0, false);
					// the pixels start at pixelOffset, after any longer header
					if (pixelOffset > 54)
						inStrm.skip(pixelOffset - 54);
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Binds the given streams to input and output so sendPackets uses them, then prints the buffer
	 * noOfPrints times, 100 ms apart, stopping at the first failure. Each copy resets textIndex to
	 * 0 and sets needsRebuild, so every copy starts from the first buffered line with fresh
	 * packets.
	 */
	private int startPrinting(OutputStream outStream, InputStream in,
			int noOfPrints) {
		needsRebuild = true;
		textIndex = 0;
		int val = PR_NO_RESPONSE;
		pendingBytes = null;
		output = outStream;
		input = in;
		if (noOfPrints > 1) {
			if (help)
				Log.d(TAG, "no of prints first " + noOfPrints);
			for (int i = 0; i < noOfPrints; i++) {
				needsRebuild = true;
				textIndex = 0;
				SystemClock.sleep(100);
				val = handlePrinting();
				if (val != PR_SUCCESS)
					break;
			}
		} else {
			val = handlePrinting();
		}
		if (help)
			Log.d(TAG, "loop continious" + val);

		return val;
	}

	/**
	 * Renders four bytes as hex, parses them as a long and narrows to int. Little-endian 80 01 00
	 * 00 becomes "00000180", which is 384; FF FF FF FF becomes 0xFFFFFFFF, which narrows to -1.
	 */
	private int readInt(byte[] buffer, int pos, boolean bigEndian) {
		byte[] bytes = new byte[4];
		if (bigEndian) {
			bytes[0] = buffer[pos];
			bytes[1] = buffer[pos + 1];
			bytes[2] = buffer[pos + 2];
			bytes[3] = buffer[pos + 3];
		} else {
			bytes[0] = buffer[pos + 3];
			bytes[1] = buffer[pos + 2];
			bytes[2] = buffer[pos + 1];
			bytes[3] = buffer[pos];
		}
		String value = HexString.bufferToHex(bytes);

		// signed, as a top-down bitmap's negative height
		return (int) Long.parseLong(value, 16);
	}

	/**
	 * Ends the junk flushing when it fires.
	 */
	private class PrinterInterruptTask extends TimerTask {
		/**
		 * run() marks junkFlushed before interrupting junkThread, so the thread sees the flag on
		 * its next check. It then cancels itself, so it fires only once.
		 */
		private Printer printer;

		public PrinterInterruptTask(Printer printer) {
			super();
			this.printer = printer;
		}

		public void run() {
			printer.junkFlushed = true;
			printer.junkThread.interrupt();
			cancel();
		}
		
	}

	private TimerTask createJunkTask() {
		// The fully qualified name refers to a class in the package, not to the inner
		// PrinterInterruptTask above, which is Printer.PrinterInterruptTask.
		TimerTask junkTask = new com.cynevio.api.PrinterInterruptTask(this);
		return junkTask;
	}

	/**
	 * Starts the junk flushing thread and the timer that ends it.
	 */
	private void startJunkTimer() {
		// The thread starts before the timer is scheduled, so draining begins at once and lasts
		// about junkDelay, 200 ms. If setup throws, only returnCode records it.
		try {
			if(help) Log.i(TAG, "Start Junk Timer.........");
			// start the junk flushing thread.
			junkThread = new JunkFlusher();
			junkThread.start();
			junkTimer = new Timer();
			junkTask = createJunkTask();
			junkTimer.schedule(junkTask, junkDelay);
		} catch (Exception e) {
			returnCode = PR_FAIL;
		}
	}

	/**
	 * Drains junk, sends a fixed query, waits 500 ms and polls for a reply. A 7-byte reply packs
	 * the low nibbles of bytes 3 and 4 into one byte. An 8-byte reply gives two bytes: the nibble
	 * of byte 3, then bytes 4 and 5 combined. The hex text of those bytes is parsed as decimal, so
	 * nibbles 7 and 5 give 75 and nibbles 1, 0, 0 give 100. Other lengths, or a nibble above 9
	 * that makes parseInt throw, return PR_FAIL.
	 */
	private int readBatteryStatus(OutputStream outStream, InputStream in) {
		packetIndex = 0;
		int retCode = PR_FAIL;
		if(help) Log.d(TAG,"inside iGetBatteryStatus1 command");
		byte[] curBuf = new byte[10];
		int ch;
		final byte[] cmd = { (byte) 0x8a, (byte) 0xcd, (byte) 0x96, (byte) 0x04 };

		if ((in == null) || (outStream == null))
			return PR_PARAM_ERROR;
		flushJunkData();
		timedOut = false;
		try {
			outStream.flush();
			startTimeout();
			SystemClock.sleep(50);
			outStream.write(cmd);
			if(help) Log.e(TAG,"Batery status Cmd: " + HexString.bufferToHex(cmd));

			SystemClock.sleep(500);
			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (in.available() <= 0);
				stopTimeout();
				ch = in.read(curBuf);
			}
			if(help) Log.e(TAG,"response of Batery status: "
					+ HexString.bufferToHex(curBuf, 0, ch));
			byte[] retVal = new byte[1];
			if (ch == 7) {
				if(help) Log.d(TAG,"Response of Batry stat for 2 bytes");
				int upper = curBuf[3] & 0x0F;
				int lower = curBuf[4] & 0x0F;
				retVal[0] = (byte) (lower | (upper << 4));
			} else if (ch == 8) {
				if(help) Log.d(TAG,"Response of Batry stat for 3 bytes");
				int count1 = curBuf[3] & 0x0F;
				int count2 = curBuf[4] & 0x0F;
				int count3 = curBuf[5] & 0x0F;
				retVal = new byte[] { (byte) count1,
						(byte) (count3 | (count2 << 4)) };
			} else {
				return retCode;
			}
			// the nibbles are read back as decimal digits
			String value = HexString.bufferToHex(retVal);
			if(help) Log.d(TAG,"Response of Batry stat command <1>: " + value);
			retCode = Integer.parseInt(value);

			if(help) Log.d(TAG,"Response of Batry stat command <2>: " + retCode);
		} catch (Exception e) {
			if(help) Log.d(TAG,"Exception Generated...!");
			stopTimeout();
			return PR_FAIL;
		}
		return retCode;
	}

	/**
	 * Interrupts and drops the thread, cancels the timer and marks junkFlushed, so a later flush
	 * starts from cleared fields; exceptions only set returnCode.
	 */
	private void stopJunkTimer() {
		try {
			if(help) Log.i(TAG, "Cancel Junk Timer.........");
			// The timer task may have stopped the thread already, and flushJunkData stops twice
			if (junkThread != null)
				junkThread.interrupt();
			junkThread = null;
			if (junkTimer != null)
				junkTimer.cancel();
			junkTask = null;
			junkTimer = null;
			junkThread = null;
			junkFlushed = true;
		} catch (Exception e) {
			returnCode = PR_FAIL;
		}
	}

	/**
	 * Maps one status byte: 0x80 success, 0x41 paper out, 0x42 platen open, 0x48 high and 0x44 low
	 * head temperature, 0x50 voltage. Every mapped error first sleeps in delay(). Any other byte,
	 * including the 0 left when no reply was read, gives PR_FAIL.
	 */
	private int statusToCode(byte responseVal) {
		if(help) Log.d("RETURNCODE", "INSIDE VERIFY" + responseVal);
		int retValue = 0;
		switch (responseVal) {
		// The cast is needed because 0x80 does not fit a signed byte; the reply byte arrives as
		// -128.
		case (byte) 0x80:
			retValue = PR_SUCCESS;
			break;
		case 0x41:
			delay();
			retValue = PR_PAPER_OUT;
			break;
		case 0x42:
			delay();
			retValue = PR_PLATEN_OPEN;
			break;
		case 72:
			delay();
			retValue = PR_HIGH_HEADTEMP;
			break;
		case 68:
			delay();
			retValue = PR_LOW_HEADTEMP;
			break;
		case 80:
			delay();
			retValue = PR_IMPROPER_VOLTAGE;
			break;
		default:
			retValue = PR_FAIL;
			break;
		}
		return retValue;
	}

	/**
	 * Drains junk, sends a three-byte command and polls every 200 ms. On a 0x80 reply that came
	 * within 1200 ms, it waits 4.5 s more, then reads any trailing bytes 250 ms apart. The first
	 * trailing byte other than 0x80 decides the result; if there is none, the result is success. A
	 * timeout returns PR_NO_RESPONSE and an IOException returns PR_FAIL.
	 */
	private int testPrint(OutputStream outStream, InputStream in) {
		byte[] curBuf = new byte[5];
		int retCode = PR_NO_RESPONSE;
		final byte[] cmd = { (byte) 0x8a, (byte) 0xc1, (byte) 04 };

		if ((in == null) || (outStream == null))
			return PR_FAIL;
		try {

			flushJunkData();

			timedOut = false;
			outStream.flush();
			SystemClock.sleep(200);
			outStream.write(cmd);
			SystemClock.sleep(50);
			startTimeout();
			Date startDate = new Date(), endDate;
			long diff;
			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_NO_RESPONSE;
						stopTimeout();
						return retCode;
					}
					SystemClock.sleep(200);
				} while (in.available() <= 0);
				stopTimeout();
				SystemClock.sleep(100);
				int length = in.read(curBuf);

				if (help)
					Log.e(TAG,"Test prn Resp = "
							+ HexString.bufferToHex(curBuf, 0, length));

			}
			endDate = new Date();
			diff = endDate.getTime() - startDate.getTime();
			if (help)
				Log.e(TAG,"Should i wait : " + diff);
			if (curBuf[0] == (byte) 0x80) {
				// diff covers the polling and the 100 ms pause before the read. So a 0x80 that
				// arrives after about 400 ms gets the extra 4500 ms wait, while one after 1500 ms
				// does not.
				if (diff < 1200) {
					if (help)
						Log.e(TAG,"Just Waiting 4500 ........");
					SystemClock.sleep(4500);
					if (help)
						Log.e(TAG,"Waiting OVER");
				}else{
					if (help)
						Log.e(TAG,"I am not waiting");
				}

				if ((curBuf[0] == (byte) 0x80)) {
					// any status other than success in the trailing data wins
					boolean hint = false;
					byte thirdByte = curBuf[0];
					while ((in.available() > 0)) {
						byte[] flushBuf = new byte[25];
						SystemClock.sleep(250);
						int length = in.read(flushBuf);
						if (help)
							Log.e(TAG,"<" + length + ">Flushing Additional on 80 "
									+ HexString.bufferToHex(flushBuf, 0,
											length));
						if (hint == false) {
							for (int i = 0; i < length; i++) {
								if (flushBuf[i] != (byte) 0x80) {
									hint = true;
									thirdByte = flushBuf[i];
									break;
								}
							}
						}

					}

					if (hint) {
						return statusToCode(thirdByte);
					} else {
						if (help)
							Log.d(TAG,"Test print success" + curBuf[0] + "\n"
									+ HexString.bufferToHex(curBuf));
						if (help)
							Log.e(TAG,"Out of API");
						return statusToCode(curBuf[0]);
					}
				} else {
					while ((in.available() > 0)) {
						if (help)
							Log.e(TAG,"Flushing");
						in.read(new byte[200]);
						SystemClock.sleep(500);
					}
					return statusToCode(curBuf[0]);
				}
			}
			retCode = statusToCode(curBuf[0]);

		} catch (IOException ex) {
			if(help) Log.d(TAG,"Exception Generated...!");
			ex.printStackTrace();
			stopTimeout();
			retCode = PR_FAIL;
		}

		return retCode;
	}

	
	/**
	 * Sets junkFlushed false, starts the flusher and its timer, then sleeps in 50 ms steps until
	 * junkFlushed turns true. It then stops the timer and sleeps 500 ms more, so each flush costs
	 * roughly 0.7 s. Callers run it before writing so that stale bytes are not taken as the reply;
	 * exceptions are printed and swallowed.
	 */
	private void flushJunkData() {
		try{
			if(help) Log.i(TAG, "FlushJunkData");
			junkFlushed = false;
			startJunkTimer();
			while (true) {
				if(help) Log.e(TAG,"Waiting for Junk......!");
				SystemClock.sleep(50);
				if(junkFlushed) break;
			}
			stopJunkTimer();
			stopJunkTimer();
			if(help) Log.i(TAG,"Just a sleep......!");
			SystemClock.sleep(500);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Drains junk, sends a three-byte command, waits 500 ms and maps the first reply byte. A
	 * timeout gives PR_NO_RESPONSE, and an IOException leaves byte 0, giving PR_FAIL.
	 */
	private int runDiagnostics(OutputStream outStream, InputStream in) {
		int retCode = PR_FAIL;
		byte[] curBuf = new byte[10];
		final byte[] cmd = { (byte) 0x8a, (byte) 0xc0, (byte) 0x04 };

		if ((in == null) || (outStream == null))
			return PR_FAIL;

		// Doing the junk flush here
		flushJunkData();

		timedOut = false;
		try {
			outStream.flush();
			startTimeout();
			outStream.write(cmd);

			SystemClock.sleep(500);
			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (in.available() <= 0);
				stopTimeout();
				in.read(curBuf);
			}
			if(help) Log.d(TAG,"Printer diagnose success" + HexString.bufferToHex(curBuf));
		} catch (IOException e) {
			if(help) Log.d(TAG,"printer diagnose exception");
			e.printStackTrace();
			stopTimeout();
		}
		retCode = statusToCode(curBuf[0]);
		return retCode;
	}

	/**
	 * Background reader that empties the input while a flush runs. It polls available() every 50
	 * ms under the input lock and reads whatever is there into a throwaway buffer, until
	 * junkFlushed turns true. SystemClock.sleep does not throw when interrupted, so the loop ends
	 * by checking junkFlushed. An exception from the stream also ends it and sets the flag.
	 */
	class JunkFlusher extends Thread {
		private JunkFlusher() {
		}

		@Override
		public void run() {
			try {
				if(help) Log.e(TAG,
						"Checking the JUNK availability.......!");
				while (true) {
					int junkAvailable = 0;
					do {
						if(help) Log.i(TAG, "Check availability : " + junkAvailable);
						synchronized (input) {
							junkAvailable = input.available();
						}
						if(help) Log.i(TAG, "Current JUNK availabile : " + junkAvailable);
						SystemClock.sleep(50);
					} while (junkAvailable == 0 && !junkFlushed);
					SystemClock.sleep(25);
					if(help) Log.i(TAG,"toWaitForJunkAvailability: " + junkFlushed);
					if(junkFlushed){
						if(help) Log.i(TAG,
								"Just another try to kill the thread..!");
						break;
					}
					
					// The bytes read are discarded; only their count is logged.
					if (junkAvailable > 0 && !junkFlushed) {
						byte[] curBuf = new byte[junkAvailable];
						int ch;
						synchronized (input) {
							ch = input.read(curBuf);
						}
						if(help) Log.i(TAG, "Something Junk is Available.......: "
								+ junkAvailable + ", and read: " + ch);
					}
					SystemClock.sleep(50);
				}

			} catch (Exception e) {
				if(help) Log.e(TAG,
						"SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				junkFlushed = true;
				e.printStackTrace();
			}
			// The thread was built without a Runnable, so super.run() has no target to run and
			// returns at once.
			super.run();
		}
	}

	/*
	 * Timeout handling
	 */

	private class PrinterTimeoutTask extends TimerTask {
		/**
		 * run() sets the static timedOut flag that the polling loops check, then cancels itself,
		 * so each task fires at most once.
		 */
		private Printer printer;

		public PrinterTimeoutTask(Printer printer) {
			super();
			this.printer = printer;
		}

		public void run() {
			timedOut = true;
			cancel();
		}
	}
	/**
	 * Creates and returns a Timer task which will run and set timedOut true
	 * after 8 seconds.
	 * 
	 * @return a TimerTask which will run and set timedOut true after 8 seconds.
	 */
	private TimerTask createTimeoutTask() {
		// As in createJunkTask, the qualified name refers to a package-level class, not the inner
		// PrinterTimeoutTask.
		TimerTask TimerTask = new com.cynevio.api.PrinterTimeoutTask(this);
		return TimerTask;
	}

	/**
	 * Sends the three-byte feed command, waits 500 ms, polls for one reply byte, then holds 1800
	 * ms more before mapping it. The call therefore takes at least 2.3 s on success. No junk flush
	 * precedes it.
	 */
	private int feedPaper(OutputStream outStream, InputStream in) {
		byte[] curBuf = new byte[1];
		final byte[] cmd = { (byte) 0x8a, (byte) 0xc2, (byte) 04 };

		if ((in == null) || (outStream == null)) {
			return PR_FAIL;
		}
		timedOut = false;
		try {
			outStream.flush();
			startTimeout();
			outStream.write(cmd);

			SystemClock.sleep(500);

			synchronized (in) {
				do {
					if (timedOut) {
						returnCode = PR_FAIL;
						stopTimeout();
						return PR_NO_RESPONSE;
					}
				} while (in.available() <= 0);
				stopTimeout();
				in.read(curBuf);
			}
			SystemClock.sleep(1800);
			if(help) Log.d(TAG,"PaperFeed" + HexString.bufferToHex(curBuf));
		} catch (Exception e) {
			if(help) Log.d(TAG,"Exception Generated...!");
			e.printStackTrace();
			stopTimeout();
		}
		return statusToCode(curBuf[0]);
	}

	/**
	 * Start the timer that waits for a response from device.
	 */
	private void startTimeout() {
		// Each call makes a new Timer with its own thread and drops the reference to any previous
		// one. Callers pair it with stopTimeout when they leave their polling loop, which ends
		// that thread.
		try {
			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			if(help) Log.d(TAG,"<<<<<<<<<<<<<<<<Timer Started>>>>>>>>>>>>>>>");
			timeoutTimer.schedule(timeoutTask, timeoutDelay);
		} catch (Exception e) {
			returnCode = PR_FAIL;
		}
	}

	private byte[] wrapPacket(byte[] packetData) {
		// For example, a 172-byte page becomes 175 bytes: 8A C3, the page, then 04.
		byte[] retArr = new byte[packetData.length + 3];
		retArr[0] = commandPrefix;
		retArr[1] = commandCode;
		System.arraycopy(packetData, 0, retArr, 2, packetData.length);
		retArr[retArr.length - 1] = packetEnd;

		return retArr;
	}

	/**
	 * Stop the timeout timer
	 */
	final void stopTimeout() {
		// Nulling the fields means a second call throws inside the try, and the catch then sets
		// returnCode to PR_FAIL.
		try {
			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			if(help) Log.d(TAG,"<<<<<<<<<<<<<<<<Timer canceled>>>>>>>>>>>>>>>");
		} catch (Exception e) {
			// timeoutTimer may be null
			returnCode = PR_FAIL;
		}
	}

	/**
	 * Reloads the input and output streams from the setup.
	 */
	private void reinitStreams() {
		// Clearing the printer flag means the public calls reload the streams once each time the
		// flag is raised, not on every call.
		input = setup.getInStream();
		output = setup.getOutStream();
		setup.setPrinterFlag(false);
		if(help) Log.d(TAG,"IO streams Printer re initialized");
	}

	/**
	 * Checks the peripheral and the licence mode of the device.
	 * 
	 * @return PR_SUCCESS or an error code
	 */
	private synchronized int checkDevice() {
		// Each call that passes the presence and SDK checks also resets the device through Setup.
		// Device-list mode succeeds if Setup is already initialised or verifyDevice answers 10;
		// otherwise it returns PR_INVALID_DEVICE_ID. Full and demo modes succeed. A disabled SDK,
		// or any other licence mode, leaves PR_ILLEGAL_LIBRARY.
		int returnValue = PR_ILLEGAL_LIBRARY;
		if (!setup.getPrinterMagPresent()) {
			returnValue = PR_INACTIVE_PERIPHERAL;
		} else {
			if (setup.getSdkEnabled()) {
				setup.doDeviceReset(output, input);
				if (setup.getLicenseMode() == Setup.LicenseMode.DEVICE_LIST) {
					// Device List Mode
					if (setup.getInitialized()) {
						return PR_SUCCESS;
					}
					// Send device registration
					if (setup.verifyDevice(null, output, input) == 10) {
						return PR_SUCCESS;
					}
					returnValue = PR_INVALID_DEVICE_ID;
				} else if (setup.getLicenseMode() == Setup.LicenseMode.FULL_VERSION) {
					// Unlimited Version
					return PR_SUCCESS;
				} else if (setup.getLicenseMode() == Setup.LicenseMode.DEMO_MODE) {
					// Demo Version
					return PR_SUCCESS;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Sleeps for three seconds.
	 */
	private void delay() {
		if(help) Log.d(TAG,"<<<<<<<<< Doing Delay >>>>>>>>>>");
		try {
			SystemClock.sleep(3000);
		} catch (Exception e) {
			return;
		}
		if(help) Log.d(TAG,"<<<<<<<<< Done Delay >>>>>>>>>>>>");

	}

	/*
	 * Print characters
	 */
	private int loopToPrint() {
		// Sends buffered TextLines from textIndex to the end, one line's packets at a time. It
		// builds the packets fresh when needsRebuild is set, and otherwise resumes currentPackets
		// at packetIndex. Any failed send returns at once, an empty buffer returns PR_NO_DATA, and
		// exceptions give PR_FAIL.
		int size = textLines.size();
		int currentTextLine = 0;
		if (!textLines.isEmpty()) {
			if(help) Log.d(" loop to print", "loop"+size);
			stopLoop = false;
			for (currentTextLine = textIndex; currentTextLine < size
					&& !stopLoop; currentTextLine++) {
				try {
					if (needsRebuild) {
						if (help)
							Log.d(TAG, "going to getPrintCommands");
						if (help)
							Log.d("index1", "value: " + currentTextLine);
						TextLine textObj = (TextLine) textLines
								.elementAt(currentTextLine);
						// Four lines per packet; the TextLine's smallFont picks the 42-byte line
						// field.
						currentPackets = buildTextPackets(textObj.text,
								textObj.font, (byte) 4, textObj.smallFont);
						packetIndex = 0;
					}

					int ret = sendPackets(currentPackets);
					if (help)
						Log.d(TAG, "loop to print"   + ret);
					if (ret != PR_SUCCESS) {
						return ret; // fail.
					}
				} catch (Exception e) {
					if (help)
						Log.d(TAG, "Exception is in loopToPrint");
					e.printStackTrace();
					return PR_FAIL;
				}
			}
			// textIndex advances only when the whole loop finishes; an early return keeps the old
			// value.
			textIndex = currentTextLine;
		} else {
			return PR_NO_DATA;
		}
		return PR_SUCCESS;
		
	}
	/*
	 * The public API calls for printer
	 */
	/**
	 * Converts a bitmap resource into logo packets that can be printed with
	 * iLogoPrint.
	 * 
	 * @param contextOfApp context object of application
	 * @param iResId raw resource id of the bmp file
	 * @return the logo packets, or null on failure (see iGetReturnCode)
	 */
	public byte[][] bGetBmpPackets(Context contextOfApp, int iResId)
	{
		// Every public call runs roughly the same gate: licence, stream reload when Setup allows
		// and flags it, checkDevice, null streams, then a switch to MODE_1. The bGetBmpPackets
		// overloads put each failure in returnCode because they return null.
		if (help)
			Log.d(TAG, "bGetBmpPackets(File)");
		if (!setup.getFullLicense()) {
			returnCode = PR_DEMO_VERSION;
			return null;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		int error = checkDevice();
		if (error != PR_SUCCESS) {
			returnCode = error;
			return null;
		}
		if ((input == null) || (output == null)) {
			returnCode = PR_FAIL;
			return null;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				returnCode = PR_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		InputStream inputStreamFileData;
		try{
			if(help) Log.d(TAG,"Extracting the resourse");
			// openRawResource throws for an unknown id, and the catch turns that into
			// PR_BMP_FILE_NOT_FOUND.
			inputStreamFileData = contextOfApp.getResources().openRawResource(iResId);
			if(help) Log.d(TAG,"Resourse extracted");
		}catch(Exception e){
			if(help) Log.d(TAG,"Resource not found");
			returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(!readBmpHeader(null, inputStreamFileData)){
			 returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(help) Log.d(TAG,"Got the file INFO........!");
		// readBitmapPackets reads to the end of the stream and closes it once the pixels are
		// unpacked.
		return readBitmapPackets(null,inputStreamFileData);
	}
	
	/**
	 * Converts a bitmap file into logo packets that can be printed with
	 * iLogoPrint.
	 * 
	 * @param fBmpImgFile the bmp file
	 * @return the logo packets, or null on failure (see iGetReturnCode)
	 */
	public byte[][] bGetBmpPackets(File fBmpImgFile) {
		// Same gate as the resource overload; a file that cannot be opened puts
		// PR_BMP_FILE_NOT_FOUND in returnCode.
		if (help)
			Log.d(TAG, "bGetBmpPackets(File)");
		if (!setup.getFullLicense()) {
			returnCode = PR_DEMO_VERSION;
			return null;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		int error = checkDevice();
		if (error != PR_SUCCESS) {
			returnCode = error;
			return null;
		}
		if ((input == null) || (output == null)) {
			returnCode = PR_FAIL;
			return null;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				returnCode = PR_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		FileInputStream inputStreamFileData;
		try{
			inputStreamFileData = new FileInputStream(fBmpImgFile);
		}catch(Exception e){
			e.printStackTrace();
			returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(!readBmpHeader(null, inputStreamFileData)){
			 returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(help) Log.d(TAG,"Got the file INFO........!");
		return readBitmapPackets(null,inputStreamFileData);
	}

	/**
	 * Converts a bitmap file into logo packets that can be printed with
	 * iLogoPrint.
	 *
	 * @param stFileName path of the bmp file
	 * @return the logo packets, or null on failure (see iGetReturnCode)
	 */
	public byte[][] bGetBmpPackets(String stFileName) {
		// Same as the File overload, with the path wrapped in a File first.
		if(help) Log.d(TAG,"bGetBmpPackets(File)");
		if (!setup.getFullLicense()) {
			returnCode = PR_DEMO_VERSION;
			return null;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		int error = checkDevice();
		if (error != PR_SUCCESS) {
			returnCode = error;
			return null;
		}
		if ((input == null) || (output == null)) {
			returnCode = PR_FAIL;
			return null;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				returnCode = PR_INACTIVE_PERIPHERAL;
				return null;
			}
		}
		FileInputStream inputStreamFileData;
		try{
			File file = new File(stFileName);
			inputStreamFileData = new FileInputStream(file);
		}catch(Exception e){
			e.printStackTrace();
			returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(!readBmpHeader(null, inputStreamFileData)){
			 returnCode = PR_BMP_FILE_NOT_FOUND;
			return null;
		}
		if(help) Log.d(TAG,"Got the file INFO........!");
		return readBitmapPackets(null,inputStreamFileData);
	}
	
	
	/**
	 * Prints a bitmap resource.
	 * 
	 * @param contextOfApp context object of application
	 * @param iResId raw resource id of the bmp file
	 * @return returnCode
	 */
	public int iBmpPrint(Context contextOfApp, int iResId)
	{
		// Unlike bGetBmpPackets, the print overloads return each error instead of storing it in
		// returnCode, and printing needs a width of exactly 384 pixels.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		InputStream inputStreamFileData;
		try{
			if(help) Log.d(TAG,"Extracting the resourse");
			inputStreamFileData = contextOfApp.getResources().openRawResource(iResId);
			if(help) Log.d(TAG,"Resourse extracted");
		}catch(Exception e){
			if(help) Log.d(TAG,"Resource not found");
			return PR_BMP_FILE_NOT_FOUND;
		}
		ret = printBitmapFile(output, null, inputStreamFileData);
		return ret;
	} 
	
	/**
	 * Prints a bitmap file.
	 * 
	 * @param fBmpFile the bmp file
	 * @return returnCode
	 */
	public int iBmpPrint(File fBmpFile) {
		// A FileInputStream that cannot be opened gives PR_BMP_FILE_NOT_FOUND; printBitmapFile
		// then parses, drains and prints in one call.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		FileInputStream inputStreamFileData;
		try{
			inputStreamFileData = new FileInputStream(fBmpFile);
		}catch(Exception e){
			e.printStackTrace();
			return PR_BMP_FILE_NOT_FOUND;
		}
		ret = printBitmapFile(output, null, inputStreamFileData);
		return ret;
	}

	/**
	 * Prints bitmap data read from a stream.
	 *
	 * @param instBmpFileDataInputStream the bmp file data
	 * @return returnCode
	 */
	public int iBmpPrint(InputStream instBmpFileDataInputStream)
	{
		// The stream is used from its current position, so it must start at the BMP header.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		
		try{
			if(help) Log.d(TAG,"Extracting the resourse");
			// A stream reporting fewer than 60 available bytes is refused before any header read;
			// the two headers alone take 54 bytes.
			if(instBmpFileDataInputStream.available() < 60) {return PR_BMP_FILE_NOT_FOUND;}
			if(help) Log.d(TAG,"Resourse extracted");
		} catch(Exception e){
			if(help) Log.d(TAG,"Resource not found");
			return PR_BMP_FILE_NOT_FOUND;
		}
		ret = printBitmapFile(output, null, instBmpFileDataInputStream);
		return ret;
	}
	
	
	/**
	 * Prints a bitmap file.
	 *
	 * @param stFileName path of the bmp file
	 * @return returnCode
	 */
	public int iBmpPrint(String stFileName) {
		// Path version of the File overload; the path is opened as given.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		FileInputStream inputStreamFileData;
		try{
			File file = new File(stFileName);
			inputStreamFileData = new FileInputStream(file);
		}catch(Exception e){
			e.printStackTrace();
			return PR_BMP_FILE_NOT_FOUND;
		}
		ret = printBitmapFile(output, null, inputStreamFileData);
		return ret;
	}

	/**
	 * To flush the content of a print buffer.
	 * 
	 * @return returnCode
	 */
	public int iFlushBuf() {
		// Has no stream check because it sends no print data, but it still resets the device and
		// switches mode through the gate.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}		
		
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		// Emptying textLines clears the static buffer that every instance shares; needsRebuild
		// makes the next print rebuild its packets.
		needsRebuild = true;
		textLines.removeAllElements();
		if(help) Log.d(TAG, "REMOVE ALL ELEMENTS CLEAR ");
		return PR_SUCCESS;

	}
	
	/**
	 * To get the battery status of the printer.
	 * 
	 * @return the battery status, or an error code
	 */
	public int iGetBatteryStatus() {
		// Returns the decimal battery reading from readBatteryStatus on success, or a negative
		// code. Null streams reach readBatteryStatus, which returns PR_PARAM_ERROR.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = readBatteryStatus(output, input);
		return ret;
	}
	
	/**
	 * The method returns the last known return code. Which can be the result
	 *         of the previous operation.
	 * 
	 * @return - the result after the completion of a function/method.
	 */
	public int iGetReturnCode() {
		return returnCode;
	}
	
	/**
	 * The method gives identity of connected peripherals.
	 * 
	 * @return returnCode.
	 */
	public int iIdentifyPeripherals() {
		// Returns the identity byte, 0 to 255, or a negative code. Null streams are caught by
		// readIdentity as PR_PARAM_ERROR.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = readIdentity(output, input);
		return ret;
	}

	/**
	 * To print given logo packets.
	 * 
	 * @param bData The logo packets to be printed.
	 * @return returnCode
	 */
	public int iLogoPrint(byte[][] bData) {
		// Checks the packets and streams before checkDevice, unlike most calls, so a null array
		// costs no device reset.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		if ((input == null) || (output == null) || (bData == null)) {
			ret = PR_PARAM_ERROR;
			return ret;
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = printGraphics(output, input, bData);
		return ret;
	}

	/**
	 * To move the paper to next line.
	 *
	 * @return returnCode
	 */
	public int iPaperFeed() {
		// Same gate, then feedPaper, which takes at least 2.3 s on success.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = feedPaper(output, input);
		return ret;
	}

	/**
	 * To print bar code specified.
	 * 
	 * @param bBarcodeType one of the BARCODE constants
	 * @param stData the data to encode
	 * @return returnCode
	 */
	public int iPrintBarcode(byte bBarcodeType, String stData) {
		// The barcode type and data are validated inside printBarcode, after the device has been
		// reset and switched to MODE_1.
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			ret = PR_FAIL;
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = printBarcode(output, input, bBarcodeType, stData);
		return ret;
	}

	/**
	 * To add data to a print buffer.
	 * 
	 * @param bFont  Font size and Justification, Bold Property.
	 * @param stTextData Data to print to the printer in the specified font size.
	 * @return returnCode
	 */
	public int iPrinterAddData(byte bFont, String stTextData) {
		// Buffers text for the next iStartPrinting; nothing is printed here, though the gate still
		// resets the device and switches mode. A font outside 1 to 16 returns PR_FAIL.
		int ret = PR_SUCCESS;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret!= PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		if(help) Log.d(TAG,"printer mode add text");

		boolean is180 = false;
		if (bFont < PR_FONTLARGENORMAL ||
				bFont > PR_FONT180ULSMALLBOLD)
			return PR_FAIL;
		if (bFont == PR_FONTLARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0x90;
		} else if (bFont == PR_FONTLARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0x91;
		} else if (bFont == PR_FONTSMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0x92;
		} else if (bFont == PR_FONTSMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0x93;
		} else if (bFont == PR_FONTULLARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0x94;
		} else if (bFont == PR_FONTULLARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0x95;
		} else if (bFont == PR_FONTULSMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0x96;
		} else if (bFont == PR_FONTULSMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0x97;
		} else if (bFont == PR_FONT180LARGENORMAL) {
			smallFont = false;
			is180 = true;
			currentFont = (byte) 0xd0;
		} else if (bFont == PR_FONT180LARGEBOLD) {
			smallFont = false;
			is180 = true;
			currentFont = (byte) 0xd1;
		} else if (bFont == PR_FONT180SMALLNORMAL) {
			smallFont = true;
			is180 = true;
			currentFont = (byte) 0xd2;
		} else if (bFont == PR_FONT180SMALLBOLD) {
			smallFont = true;
			is180 = true;
			currentFont = (byte) 0xd3;
		} else if (bFont == PR_FONT180ULLARGENORMAL) {
			smallFont = false;
			is180 = true;
			currentFont = (byte) 0xd4;
		} else if (bFont == PR_FONT180ULLARGEBOLD) {
			smallFont = false;
			is180 = true;
			currentFont = (byte) 0xd5;
		} else if (bFont == PR_FONT180ULSMALLNORMAL) {
			smallFont = true;
			is180 = true;
			currentFont = (byte) 0xd6;
		} else if (bFont == PR_FONT180ULSMALLBOLD) {
			smallFont = true;
			is180 = true;
			currentFont = (byte) 0xd7;
		}

		// rotated fonts print the lines in reverse order
		if (smallFont && stTextData.length() > 42){
			// For example, with a 180 large font, "TOP\n" followed by a 30-character line L
			// becomes L's last 6 characters, then L's first 24, then TOP, each followed by \n. The
			// trailing \n adds a blank line when splitLines splits the text.
			if(stTextData.contains("\n")&& is180) {
				String[] parts = stTextData.split("\n");
				String str ="";
				for (int j = parts.length - 1; j >= 0; j--) {
					System.out.println("wow " + parts[j]);
					if(parts[j].length() > 42) {
						str = str + wrapText(parts[j], 42, true) + "\n";
					} else {
						str = str + parts[j] + "\n";
					}
				}
				stTextData = str;
			} else {
				// Without newlines, or for unrotated fonts, the whole text is cut every 42
				// characters, reversed when is180 is set. Text of 42 characters or fewer is stored
				// as it is.
				stTextData=wrapText(stTextData, 42, is180);
			}
		}
		else if (!smallFont && stTextData.length() > 24){
			if(stTextData.contains("\n")&& is180) {
				String[] parts = stTextData.split("\n");
				String str ="";
				for (int j = parts.length - 1; j >= 0; j--) {
					System.out.println("wow " + parts[j]);
					if(parts[j].length() > 24) {
						str = str + wrapText(parts[j], 24, true) + "\n";
					} else {
						str = str + parts[j] + "\n";
					}
				}
				stTextData = str;
			} else {
				stTextData=wrapText(stTextData, 24, is180);
			}
		}

		// The font byte and width are copied into the TextLine now, so a later add with another
		// font does not change this entry.
		TextLine text = new TextLine();
		text.font = currentFont;
		text.text = stTextData;
		text.smallFont = smallFont;
		textLines.addElement(text);
		if (help)
			Log.d(TAG, "Add text" + text.text);
		return PR_SUCCESS;
	}

	/**
	 * To add line written to a print buffer.
	 * 
	 * @param bFont Font size and Justification, Bold Property.
	 * @param chSymbol character to creating a line of specified font size.
	 * @return returnCode
	 */
	public int iPrinterAddLine(byte bFont, char chSymbol) {
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}

		// Only printable ASCII from '!' to '~' is allowed, so a space cannot be used. An
		// out-of-range font here returns PR_PARAM_ERROR, not PR_FAIL as in iPrinterAddData.
		if ((chSymbol < '!') || (chSymbol > '~'))
			return PR_PARAM_ERROR;
		if (bFont < PR_FONTLARGENORMAL ||
				bFont > PR_FONT180ULSMALLBOLD)
			return PR_PARAM_ERROR;
		// Unlike iPrinterAddData, the 180 selectors set no is180 flag here; only the font byte and
		// width are chosen.
		if (bFont == PR_FONTLARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0x90;
		} else if (bFont == PR_FONTLARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0x91;
		} else if (bFont == PR_FONTSMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0x92;
		} else if (bFont == PR_FONTSMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0x93;
		} else if (bFont == PR_FONTULLARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0x94;
		} else if (bFont == PR_FONTULLARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0x95;
		} else if (bFont == PR_FONTULSMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0x96;
		} else if (bFont == PR_FONTULSMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0x97;
		} else if (bFont == PR_FONT180LARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0xd0;
		} else if (bFont == PR_FONT180LARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0xd1;
		} else if (bFont == PR_FONT180SMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0xd2;
		} else if (bFont == PR_FONT180SMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0xd3;
		} else if (bFont == PR_FONT180ULLARGENORMAL) {
			smallFont = false;
			currentFont = (byte) 0xd4;
		} else if (bFont == PR_FONT180ULLARGEBOLD) {
			smallFont = false;
			currentFont = (byte) 0xd5;
		} else if (bFont == PR_FONT180ULSMALLNORMAL) {
			smallFont = true;
			currentFont = (byte) 0xd6;
		} else if (bFont == PR_FONT180ULSMALLBOLD) {
			smallFont = true;
			currentFont = (byte) 0xd7;
		}
		String str = "";
		// One full line: 24 copies for large fonts or 42 for small, matching the field widths
		// splitLines uses, so the symbol fills its field exactly.
		int i = 24;
		if (smallFont)
			i = 42;
		while (i > 0) {
			str = str.concat("" + chSymbol);
			i--;
		}
		if (help)
			Log.d(TAG, ">>>>>>>> " + str);

		TextLine text = new TextLine();
		text.font = currentFont;
		text.text = str;
		text.smallFont = smallFont;
		textLines.addElement(text);
		if (help)
			Log.d(TAG, "Add text" + text.text);

		return PR_SUCCESS;
	}

	/**
	 * The method runs diagnostics on a peripheral.
	 * 
	 * @return return Code
	 */
	public int iPrinterDiagnostics() {
		// Runs without the licence check the other calls start with, and checks the streams after
		// checkDevice.
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		int ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if ((input == null) || (output == null)) {
			return PR_FAIL;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				return PR_INACTIVE_PERIPHERAL;
			}
		}
		ret = runDiagnostics(output, input);
		return ret;
	}

	/**
	 * To start printing the buffer.
	 * 
	 * @param iNoofPrints the number of times the buffer must be printed.
	 * @return returnCode
	 */
	public int iStartPrinting(int iNoofPrints) {
		int ret;
		if (!setup.getFullLicense()) {
			ret = PR_DEMO_VERSION;
			return ret;
		}
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		// The streams and the copy count are checked before checkDevice, so a bad count costs no
		// device reset.
		if ((input == null) || (output == null)) {
			return PR_FAIL;
		}
		if (iNoofPrints < 1) {
			return PR_PARAM_ERROR;
		}
		ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		ret = startPrinting(output, input, iNoofPrints);
		return ret;
	}

	/**
	 * Perform a test print on the printer.
	 * 
	 * @return returnCode
	 */
	public int iTestPrint() {
		// Same gate, with the stream check after the mode switch. testPrint can then take several
		// seconds, including its 4.5 s wait on a fast success.
		if (help)
			Log.e(TAG, "In the API");
		if(setup.getModeSwitchAllowed() && setup.getPrinterFlag()){
			reinitStreams();
		}
		int ret = checkDevice();
		if (ret != PR_SUCCESS) {
			return ret;
		}
		if (setup.getModeIndex() != Setup.MODE_1) {
			if (setup.changeMode(Setup.MODE_1, output, input) != Setup.SUCCESS) {
				ret = PR_INACTIVE_PERIPHERAL;
				return ret;
			}
		}
		if ((input == null) || (output == null)) {
			return PR_FAIL;
		}
		ret = testPrint(output, input);
		return ret;
	}

	/**
	 * One buffered print entry: the text, its font byte, and smallFont, which picks the 42-byte
	 * line field over the 24-byte one.
	 */
	private class TextLine {
		public byte font;
		public String text;
		public boolean smallFont;
	}
}
