/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle mPointStyle = PointStyle.POINT;

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
