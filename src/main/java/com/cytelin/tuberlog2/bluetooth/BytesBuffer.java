package com.cytelin.tuberlog2.bluetooth;

/**
 * Holds the bytes received from the logger until the parser takes them out line by line.
 */
public class BytesBuffer {

	private byte[] mData = new byte[1024];
	private int mStart;
	private int mEnd;

	/**
	 * Called by the connector's reading thread for every chunk received.
	 */
	public synchronized void put(byte[] data, int length) {
		if (mEnd + length > mData.length) {
			byte[] grown = new byte[Math.max(mData.length, 2 * (mEnd - mStart + length))];
			System.arraycopy(mData, mStart, grown, 0, mEnd - mStart);
			mEnd -= mStart;
			mStart = 0;
			mData = grown;
		}
		System.arraycopy(data, 0, mData, mEnd, length);
		mEnd += length;
		notifyAll();
	}

	/**
	 * Takes the next line without its CR LF, waiting at most timeout ms for it to be complete;
	 * returns null when none is.
	 */
	public synchronized String readLine(long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		int lineFeed;
		while ((lineFeed = indexOfLineFeed()) < 0) {
			long wait = end - System.currentTimeMillis();
			if (wait <= 0) {
				return null;
			}
			wait(wait);
		}
		int length = lineFeed;
		while (length > mStart && mData[length - 1] == '\r') {
			length--;
		}
		String line = new String(mData, mStart, length - mStart);
		mStart = lineFeed + 1;
		return line;
	}

	private int indexOfLineFeed() {
		for (int i = mStart; i < mEnd; i++) {
			if (mData[i] == '\n') {
				return i;
			}
		}
		return -1;
	}
}
