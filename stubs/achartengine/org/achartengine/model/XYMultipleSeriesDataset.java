/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The series of one XY chart, in the order they were added.
 */
public class XYMultipleSeriesDataset implements Serializable {

	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
