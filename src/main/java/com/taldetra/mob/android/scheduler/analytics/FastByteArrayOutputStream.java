/*
 * Appends bytes to an array that grows on demand, and toByteArray copies out only the bytes
 * written so far.
 */
package com.taldetra.mob.android.scheduler.analytics;

import java.io.OutputStream;

/**
 * An unsynchronized ByteArrayOutputStream; flush and close do nothing.
 */
public class FastByteArrayOutputStream extends OutputStream {

	private byte[] buf = new byte[1024];
	private int count = 0;

	private void ensure(int size) {
		if (size > buf.length) {
			// Grows to at least double the size. With a 1024-byte buffer holding 1024 bytes,
			// writing 1500 more gives max(2524, 2048) = 2524, and only the count bytes already
			// written are copied.
			byte[] newBuf = new byte[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, newBuf, 0, count);
			buf = newBuf;
		}
	}

	@Override
	public void write(int b) {
		ensure(count + 1);
		buf[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(count + len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	public byte[] toByteArray() {
		byte[] res = new byte[count];
		System.arraycopy(buf, 0, res, 0, count);
		return res;
	}

}
