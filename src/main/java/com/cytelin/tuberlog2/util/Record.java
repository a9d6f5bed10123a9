/*
 * Holds one measurement: a line number, a timestamp and an array of float values, with a lookup
 * that falls back to the last value.
 */
package com.cytelin.tuberlog2.util;

/**
 * Datagram. Describes single measure.
 *
 */
public class Record {
	private long ts; // timeStamp
	private float[] pList;
	private int lineNr;

	public Record() {
		ts = 0L;
		pList = new float[] { 0f, 0f };
	}

	public Record(int lineNr, long ts, float[] pList) {
		this.lineNr = lineNr;
		this.ts = ts;
		this.pList = pList;
	}

	public int getLineNr() {
		return lineNr;
	}

	public float[] getPL() {
		return pList;
	}

	public long getTimestamp() {
		return ts;
	}

	/**
	 * An index past the end returns the last element: with {1, 2}, getValue(5) gives 2; an empty
	 * array or a negative index throws.
	 */
	public float getValue(int lineNr) {
		if (lineNr < pList.length) {
			return pList[lineNr];
		}
		return pList[pList.length - 1];
	}

}
