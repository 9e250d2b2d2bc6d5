/*
 * A growable byte array: appends copy into a backing array that at least doubles when it is full,
 * and getBuffer returns only the filled prefix.
 */
package com.cynevio.api;

import java.util.Arrays;

/**
 * Internal Java Class used as a byte array that grows as bytes are appended.
 * 
 */
class ByteBuffer {

	private byte[] buffer = new byte[64];
	private int length = 0;

	void appendByte(byte b) {
		ensureCapacity(length + 1);
		buffer[length++] = b;
	}

	void appendBytes(byte[] bytes) {
		appendBytes(bytes, bytes.length);
	}

	void appendBytes(byte[] bytes, int count) {
		ensureCapacity(length + count);
		// count must not exceed bytes.length; only the first count bytes are copied.
		System.arraycopy(bytes, 0, buffer, length, count);
		length += count;
	}

	/**
	 * @return a copy of the bytes appended so far
	 */
	byte[] getBuffer() {
		return Arrays.copyOf(buffer, length);
	}

	private void ensureCapacity(int capacity) {
		// Growing to at least double keeps appends cheap over time: with 64 bytes, a first append
		// of 100 bytes grows the array to max(100, 128) = 128.
		if (capacity > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
	}
}
