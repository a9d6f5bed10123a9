/*
 * Builds numeric ranges from user preferences. getLoadClasses returns the positions of the checked
 * boxes named in check_box_keys. getBounds turns those positions into LoadClass objects whose
 * bounds are parsed from preference strings stored under the left and right key arrays at the same
 * position. containsValue then tests a value against the half-open range.
 */
package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.cytelin.tuberlog2.R;

import java.util.Vector;

/**
 * The <code>LoadClass</code> is a helper to differ between values according to
 * their magnitude
 * 
 */
public class LoadClass {

	private int lowerBound;
	private int upperBound;
	private String leftKey;
	private String rightKey;

	/**
	 * The entries of index are positions into left_bound_keys and right_bound_keys, and the output
	 * follows their order. Integer.parseInt throws NumberFormatException if a preference is
	 * missing (null) or is not an integer.
	 */
	public static LoadClass[] getBounds(Context context, int[] index) {
		Resources res = context.getResources();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		LoadClass[] loadClasses;
		int leftBound;
		int rightBound;
		String leftValue;
		String rightValue;
		String[] leftKeys = res.getStringArray(R.array.left_bound_keys);
		String[] rightKeys = res.getStringArray(R.array.right_bound_keys);

		loadClasses = new LoadClass[index.length];
		for (int i = 0; i < index.length; i++) {
			leftValue = preferences.getString(leftKeys[index[i]], null);
			rightValue = preferences.getString(rightKeys[index[i]], null);

			leftBound = Integer.parseInt(leftValue);
			rightBound = Integer.parseInt(rightValue);

			LoadClass load = new LoadClass(leftBound, rightBound,
					leftKeys[index[i]], rightKeys[index[i]]);

			loadClasses[i] = load;
		}

		return loadClasses;
	}

	/**
	 * Positions are collected in ascending order, e.g. boxes 0 and 2 checked gives [0, 2]. When no
	 * box is checked, the result is null, not an empty array.
	 */
	public static int[] getLoadClasses(Context context) {
		String[] keySet = context.getResources().getStringArray(
				R.array.check_box_keys);
		Vector<Integer> checkedItems = new Vector<Integer>();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		for (int i = 0; i < keySet.length; i++) {
			if (preferences.getBoolean(keySet[i], false)) {
				checkedItems.add(i);
			}
		}

		int[] classes = null;

		if (checkedItems.size() > 0) {
			classes = new int[checkedItems.size()];

			for (int i = 0; i < classes.length; i++) {
				classes[i] = checkedItems.get(i);
			}
		}

		return classes;
	}

	/**
	 * Initialize a new <code>LoadClass</code> Instance.
	 * 
	 * @param leftBound
	 *            the left edge
	 * @param rightBound
	 *            the right edge
	 * @param leftKey
	 *            the key name of the left edge
	 * @param rightKey
	 *            the key name of the right edge
	 */
	public LoadClass(int leftBound, int rightBound, String leftKey,
			String rightKey) {
		this.lowerBound = leftBound;
		this.upperBound = rightBound;
		setLeftKey(leftKey);
		setRightKey(rightKey);
	}

	/**
	 * The lower bound is inclusive and the upper is exclusive: with 10 and 20, 10 and 19.9 match
	 * but 20 does not. If lower is not below upper, nothing matches.
	 */
	public boolean containsValue(double value) {
		boolean contains = false;

		if (value >= lowerBound && value < upperBound)
			contains = true;

		return contains;
	}

	public String getLeftKey() {
		return leftKey;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public String getRightKey() {
		return rightKey;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setLeftKey(String leftKey) {
		this.leftKey = leftKey;
	}

	public void setRightKey(String rightKey) {
		this.rightKey = rightKey;
	}

}
