/*
 * Holds one shared colour, nearly opaque (alpha 250), used to tint pressed buttons.
 */
package com.cytelin.tuberlog2.view;

import android.graphics.Color;

public class ColorCollection {
	public static final int orangeWithAlpha = Color.argb(250, 255, 119, 0);
}
