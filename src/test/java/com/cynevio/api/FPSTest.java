/*
 * Exercises FPS capture, verify and match calls against TerminalStandIn, whose placeFinger,
 * spoiledFrames, garbledCommands and switchedOff members script the sensor's replies. Helpers
 * build deterministic template bytes and the 12-byte header form that capture returns.
 * afterCommand runs a call on a second thread so that a link failure can be injected while the
 * call waits mid-exchange.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntSupplier;

public class FPSTest extends TerminalTest {

	FPS fps;
	/**
	 * Zero fingers and a 5-second timeout, inside the ranges FpsConfig documents.
	 */
	final FpsConfig config = new FpsConfig(0, 5);

	@Before
	public void licensedSensor() throws Exception {
		licensed();
		fps = new FPS(setup, out, in);
	}

	/**
	 * Byte i is seed + 7i truncated to a byte: bytes(3, 1) gives 1, 8, 15, and different seeds
	 * give different contents for the mismatch cases.
	 */
	static byte[] bytes(int length, int seed) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (seed + i * 7);
		return b;
	}

	/** A template as bFpsCaptureTemplate returns it: a 12-byte header with the length at 10. */
	static byte[] withHeader(byte[] template) {
		// copyOf pads the 12 zero bytes with zeros to the full length, so the header is zero apart
		// from the length.
		byte[] t = Arrays.copyOf(new byte[12], 12 + template.length);
		// The length is stored low byte first: for 400 bytes, t[10] = 0x90 and t[11] = 0x01.
		t[10] = (byte) template.length;
		t[11] = (byte) (template.length >> 8);
		System.arraycopy(template, 0, t, 12, template.length);
		return t;
	}

	@Test
	public void capturesATemplate() {
		byte[] template = bytes(40, 1);
		terminal.placeFinger(template, bytes(100, 2));
		byte[] captured = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		// The capture result carries the 12-byte header, so only the bytes after it equal the
		// placed template, while bGetMinutiaeData returns the template without it.
		assertArrayEquals(template, Arrays.copyOfRange(captured, 12, captured.length));
		assertArrayEquals(template, fps.bGetMinutiaeData());
	}

	@Test
	public void deviceTimeoutIsTimeOut() {
		// No finger is placed, so the 1-second timeout expires and capture returns null.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(0, 1)));
		assertEquals(FPS.TIME_OUT, fps.iGetReturnCode());
	}

	@Test
	public void badConfigIsAParameterError() {
		// Two fingers is above the 0-or-1 range and 121 seconds is above 120; either one alone
		// gives the parameter error.
		assertNull(fps.bFpsCaptureTemplate(new FpsConfig(2, 5)));
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetReturnCode());
		assertEquals(FPS.PARAMETER_ERROR, fps.iGetFingerImageCompressed(new byte[500], new FpsConfig(0, 121)));
	}

	@Test
	public void capturesACompressedImage() {
		byte[] template = bytes(40, 1), image = bytes(100, 2);
		terminal.placeFinger(template, image);
		byte[] buf = new byte[500];
		// Only a positive return is asserted; the image itself is checked through bGetImageData.
		assertTrue(fps.iGetFingerImageCompressed(buf, config) > 0);
		assertArrayEquals(image, fps.bGetImageData());
		assertArrayEquals(template, fps.bGetMinutiaeData());
		assertNotEquals(FPS.FAILURE, fps.iGetReturnCode());
	}

	@Test
	public void capturesAnUncompressedImage() {
		byte[] template = bytes(40, 3), image = bytes(120, 4);
		terminal.placeFinger(template, image);
		assertTrue(fps.iGetFingerImageUnCompressed(new byte[500], config) > 0);
		assertArrayEquals(image, fps.bGetImageData());
		assertArrayEquals(template, fps.bGetMinutiaeData());
	}

	@Test
	public void verifiesTheFingerOnTheSensor() {
		byte[] template = bytes(40, 1);
		terminal.placeFinger(template, bytes(100, 2));
		// iFpsVerifyTemplate takes the header form and iFpsVerifyMinutiae takes the bare template;
		// both compare against the finger placed above.
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyTemplate(withHeader(template), config));
		assertEquals(FPS.SUCCESS, fps.iFpsVerifyMinutiae(template, config));
		assertEquals(FPS.FAILURE, fps.iFpsVerifyMinutiae(bytes(40, 9), config));
	}

	@Test
	public void matchesAFindTemplateAgainstStoredOnes() {
		byte[] find = bytes(40, 1);
		// The result is the 1-based position of the stored template equal to find: here it is
		// second, so 2.
		assertEquals(2, fps.iFpsVerifyMatch(withHeader(find),
				new byte[][] { withHeader(bytes(40, 5)), withHeader(find) }));
		// When no stored template is equal, the result is the invalid-response code rather than
		// zero.
		assertEquals(FPS.VERIFYMATCH_INVALID_RESPONSE,
				fps.iFpsVerifyMatch(withHeader(find), new byte[][] { withHeader(bytes(40, 5)) }));
	}

	@Test
	public void matchesRawMinutiaeSentInChunks() {
		byte[] find = bytes(400, 1);
		// 400-byte minutiae; the match is the third stored entry, so the result is 3.
		assertEquals(3, fps.iFpsVerifyMatchMinutiae(find, new byte[][] { bytes(400, 5), bytes(400, 6), find }));
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
	}

	@Test
	public void matchesACapturedFingerAgainstStoredTemplates() {
		byte[] template = bytes(40, 1);
		terminal.placeFinger(template, bytes(100, 2));
		// Each call captures from the sensor and then matches: the placed template is first in the
		// header list and second in the bare list.
		assertEquals(1, fps.iFpsVerifyMany(new byte[][] { withHeader(template), withHeader(bytes(40, 5)) }));
		assertEquals(2, fps.iFpsVerifyManyMinutiae(new byte[][] { bytes(40, 5), template }));
	}

	@Test
	public void followsTheFingerWhileACaptureRuns() throws Exception {
		// Scripted before the capture starts, so the sensor reports this position and a raw
		// quality of 255 while no finger is placed.
		terminal.fingerPosition = FPS.MOVE_FINGER_LEFT;
		terminal.fingerQuality = 255;
		// Async mode makes the running capture publish position and quality; the last assertion
		// shows the flag is cleared once the capture ends.
		fps.vSetAsyncInstance();
		assertTrue(fps.blGetAsyncInstance());
		final byte[][] captured = new byte[1][];
		Thread capture = new Thread() {
			@Override
			public void run() {
				captured[0] = fps.bFpsCaptureTemplate(config);
			}
		};
		capture.start();
		// Polls up to 100 × 50 ms, about 5 s, for the capture thread to report the position.
		for (int i = 0; i < 100 && fps.iGetCurrentFingerPosition() != FPS.MOVE_FINGER_LEFT; i++)
			Thread.sleep(50);
		assertEquals(FPS.MOVE_FINGER_LEFT, fps.iGetCurrentFingerPosition());
		// A raw quality of 255 reads back as 100.
		assertEquals(100, fps.iGetCurrentFingerQuality());
		byte[] template = bytes(40, 1);
		// Placing the finger lets the waiting capture finish; join limits the wait to 10 s.
		terminal.placeFinger(template, bytes(100, 2));
		capture.join(10000);
		assertArrayEquals(template, fps.bGetMinutiaeData());
		assertFalse(fps.blGetAsyncInstance());
	}

	@Test
	public void refusedModeChangeLeavesTheSensorInactive() {
		// With no peripherals fitted the mode change is refused, and FPS reports that as an
		// inactive peripheral.
		terminal.fittedPeripherals = 0;
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FPS_INACTIVE_PERIPHERAL, fps.iGetReturnCode());
	}

	@Test
	public void aFrameWithABadCrcIsReadAgain() {
		byte[] template = bytes(40, 1);
		terminal.placeFinger(template, bytes(100, 2));
		// The terminal spoils one frame; a success code and an intact template show that the
		// exchange recovers.
		terminal.spoiledFrames = 1;
		byte[] captured = fps.bFpsCaptureTemplate(config);
		assertEquals(FPS.SUCCESS, fps.iGetReturnCode());
		assertArrayEquals(template, Arrays.copyOfRange(captured, 12, captured.length));
	}

	@Test
	public void aCommandTheSensorMissedFails() {
		terminal.placeFinger(bytes(40, 1), bytes(100, 2));
		// A first capture succeeds, so the failure below comes only from the garbled command.
		assertTrue(fps.bFpsCaptureTemplate(config) != null);
		terminal.garbledCommands = 1;
		assertNull(fps.bFpsCaptureTemplate(config));
		assertEquals(FPS.FAILURE, fps.iGetReturnCode());
	}

	@Test
	public void aDroppedLinkEndsTheCapture() throws Exception {
		// The link drops once the terminal has seen a command matching the regex, so the capture
		// fails in the middle of its exchange.
		assertEquals(FPS.FAILURE, afterCommand("0261..21.*", terminal::disconnect, () -> {
			assertNull(fps.bFpsCaptureTemplate(config));
			return fps.iGetReturnCode();
		}));
	}

	@Test
	public void aClosedStreamEndsAChunkedMatch() throws Exception {
		byte[] find = bytes(400, 1);
		// A first chunked match with one stored entry succeeds and returns position 1.
		assertEquals(1, fps.iFpsVerifyMatchMinutiae(find, new byte[][] { find }));
		terminal.switchedOff = true;
		assertEquals(FPS.FAILURE, afterCommand("0241.*", () -> {
			try {
				in.close();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}, () -> fps.iFpsVerifyMatchMinutiae(find, new byte[][] { bytes(400, 5), bytes(400, 6), find })));
	}

	/** Runs the call until the terminal has received a command matching regex, then the event; the call must then end. */
	int afterCommand(String regex, Runnable event, IntSupplier call) throws Exception {
		// MIN_VALUE marks a call that never returned, so a hang cannot pass as a real result.
		int[] result = { Integer.MIN_VALUE };
		Thread caller = new Thread(() -> result[0] = call.getAsInt());
		// As a daemon, the thread cannot keep the JVM running if the call stays blocked after the
		// test fails.
		caller.setDaemon(true);
		caller.start();
		// received is copied before it is streamed because the terminal may append to it while the
		// call runs; the loop also ends if the call finishes before the command appears.
		while (caller.isAlive() && new ArrayList<>(terminal.received).stream().noneMatch(h -> h.matches(regex)))
			Thread.sleep(20);
		event.run();
		caller.join(10000);
		assertFalse("the call hung", caller.isAlive());
		return result[0];
	}
}
