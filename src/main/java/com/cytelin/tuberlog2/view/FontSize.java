/*
 * Three fixed text sizes, small to large, as floats.
 */
package com.cytelin.tuberlog2.view;

public final class FontSize {
	public static final float Small = 15;
	public static final float Medium = 18;
	public static final float Large = 22;
}
