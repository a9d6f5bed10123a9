/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.renderer;

import java.io.Serializable;

/**
 * How one series or slice is drawn.
 */
public class SimpleSeriesRenderer implements Serializable {

	private int mColor;
	private boolean mDisplayChartValues;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}
}
