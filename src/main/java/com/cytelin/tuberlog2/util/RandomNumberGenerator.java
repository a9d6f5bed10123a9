/*
 * Wraps java.util.Random, seeded or not, and logs each bound it is asked for.
 */
package com.cytelin.tuberlog2.util;

import android.util.Log;

import java.util.Random;

public class RandomNumberGenerator {
	
	// Debug
	private static final String TAG = "RandomNumberGenerator";

	Random randomSource = null;
	
	public RandomNumberGenerator() {
		randomSource = new Random();
	}
	
	public RandomNumberGenerator(long seed) {
		randomSource = new Random(seed);
	}
	
	/**
	 * Returns 0 to max-1; a bound of 0 returns 0, and a negative bound makes Random throw
	 * IllegalArgumentException.
	 */
	public int getNextInt(int max) {
		Log.d(TAG, "max="+max);
		if (max == 0) return 0;
		return randomSource.nextInt(max);
	}
}
