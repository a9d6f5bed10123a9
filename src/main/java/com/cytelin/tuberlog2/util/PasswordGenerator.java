/*
 * Turns six integers into a colon-separated string of two-digit uppercase hex pairs, in a shuffled
 * order and with optional per-position offsets; generateRandomMac builds the same shape from six
 * time-seeded random numbers. Every pair goes through convertIntToHex, which rejects sums above
 * 255.
 */
package com.cytelin.tuberlog2.util;

import java.util.Date;

public class PasswordGenerator {
	public static String generate(int b01, int b02, int b03, int b04, int b05, int b06) {
		// With all offsets zero, generate(1,2,3,4,5,6) gives 06:01:03:05:02:04.
		return generate(b01, b02, b03, b04, b05, b06, new int[] {0,0,0,0,0,0});
	}
	
	public static String convertIntToHex(int value) {
		return convertIntToHex(value, 0);
	}
	
	public static String convertIntToHex(int value, int offset) throws IllegalArgumentException 
	{
		int offsettedValue = value + offset;
		
		if (offsettedValue > 255) {
			throw new IllegalArgumentException("OffetedValue to large: "+value+"+"+offset+"="+offsettedValue);
		}

		// Values 16 to 255 already give two hex digits (171 gives AB); smaller ones get a leading
		// zero (10 gives 0A).
		if (offsettedValue > 15) { 
			return Integer.toHexString(offsettedValue).toUpperCase();
		}
		return "0"+Integer.toHexString(offsettedValue).toUpperCase();
	}

	public static String generate(int b01, int b02, int b03, int b04, int b05, int b06, int[] offsets) throws IllegalArgumentException {
		// Indexes 0 to 5 are read below, so six offsets are required; extra entries are ignored.
		if (offsets == null || offsets.length < 6) {
			throw new IllegalArgumentException("Expected 6 offsets");
		}
		
		return convertIntToHex(b06, offsets[5]) + ":" + convertIntToHex(b01, offsets[0]) + ":" + convertIntToHex(b03, offsets[2]) + 
				":" + convertIntToHex(b05, offsets[4]) + ":" + convertIntToHex(b02, offsets[1]) + ":" + convertIntToHex(b04, offsets[3]);
	}

	public static String generateRandomMac() {
		RandomNumberGenerator rand = new RandomNumberGenerator(new Date().getTime());
		// getNextInt(0xFF) yields 0 to 254, so each pair is 00 to FE; the seed is the current time
		// in milliseconds.
		return convertIntToHex(rand.getNextInt(0xFF)) + ":" + convertIntToHex(rand.getNextInt(0xFF)) + ":" + 
				convertIntToHex(rand.getNextInt(0xFF)) + ":" + convertIntToHex(rand.getNextInt(0xFF)) + ":" + 
				convertIntToHex(rand.getNextInt(0xFF)) + ":" + convertIntToHex(rand.getNextInt(0xFF));
	}
}
