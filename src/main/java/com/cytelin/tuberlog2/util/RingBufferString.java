/*
 * Fixed-capacity FIFO of strings over a circular array; getPosition is where the next read comes
 * from, putPosition where the next write goes, and elementCount how many unread entries lie
 * between them. The methods that touch these three are synchronized on the instance, so one thread
 * can fill while another drains.
 */
package com.cytelin.tuberlog2.util;

public class RingBufferString {
	public static final int BUFF_SIZE = 128;

	private String[] buffer;
	private int elementCount;
	private int getPosition;
	private int putPosition;
	private int buffSize;

	public RingBufferString() {
		buffSize = BUFF_SIZE;
		buffer = new String[buffSize];
	}

	public RingBufferString(int buffSize) {
		this.buffSize = buffSize;
		buffer = new String[buffSize];
	}

	private int addRing(int position) {
		// Wraps to 0 after the last slot: with size 4, position 3 becomes 0.
		if (++position == buffSize) {
			position = 0;
		}
		return position;
	}

	public synchronized boolean bufferFull() {
		return (elementCount >= buffSize);
	}

	public synchronized void clearBuffer() {
		elementCount = 0;
		// Old strings stay in the array; only the counters forget them.
		getPosition = putPosition;
	}

	public int getBufferSize() {
		return buffSize;
	}

	public synchronized String getNextElement() {
		if (elementCount > 0) {
			int position = getPosition;
			getPosition = addRing(getPosition);
			elementCount--;
			return buffer[position];
		}
		return null;
	}

	public synchronized boolean hasMoreElements() {
		return (elementCount > 0);
	}

	/**
	 * Does not check bufferFull; writing while full overwrites the oldest unread entry, and the
	 * next read starts at the oldest one left.
	 */
	public synchronized void putElement(String element) {
		buffer[putPosition] = element;
		putPosition = addRing(putPosition);
		if (elementCount == buffSize) {
			getPosition = putPosition;
		} else {
			elementCount++;
		}
	}
}
