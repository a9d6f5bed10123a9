/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * The settings of an XY chart: axis titles, ranges and label counts.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

	private String mXTitle = "";
	private String mYTitle = "";
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private float mPointSize = 3;
	private float mBarWidth = -1;
	private double mBarSpacing;
	private int mMarginsColor;

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public void setXLabels(int count) {
		mXLabels = count;
	}

	public void setYLabels(int count) {
		mYLabels = count;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public void setBarWidth(float width) {
		mBarWidth = width;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}
}
