/*
 * A plain value holder for capture settings; the timeout is narrowed to a byte when the object is
 * built and copied into timeOutCode, which FPS reads directly.
 */
package com.cynevio.api;

/**
 * The settings of a fingerprint capture or verification: the number of fingers (0 or 1) and the
 * timeout in seconds (0 to 120). {@link FPS FPS} checks both before it contacts the device.
 * 
 */
public class FpsConfig {

	private int noOfFinger;
	private byte timeOut;

	/**
	 * The byte FPS writes into the timeout field of its capture commands.
	 */
	byte timeOutCode;

	public FpsConfig(int noOfFinger, int timeOut) {
		this.noOfFinger = noOfFinger;
		// Values of 128 and above would wrap negative in this cast; the 0 to 120 range keeps the
		// value positive.
		this.timeOut = (byte) timeOut;
		this.timeOutCode = this.timeOut;
	}

	public int getNoOfFinger() {
		return noOfFinger;
	}

	public byte getTimeOut() {
		return timeOut;
	}
}
