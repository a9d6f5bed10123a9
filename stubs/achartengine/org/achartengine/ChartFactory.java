/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds the intents that open GraphicalActivity on a chart.
 */
public class ChartFactory {

	public static final String KIND = "chart_kind";
	public static final String DATASET = "chart_dataset";
	public static final String RENDERER = "chart_renderer";
	public static final String TITLE = "chart_title";

	public static final String TIME = "time";
	public static final String BAR = "bar";
	public static final String PIE = "pie";

	/**
	 * Lines over time; format is the pattern of the time labels.
	 */
	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return intent(context, TIME, dataset, renderer, format);
	}

	public static Intent getBarChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		return intent(context, BAR, dataset, renderer, type.name());
	}

	/**
	 * Slices of one series; title names the screen.
	 */
	public static Intent getPieChartIntent(Context context, CategorySeries dataset,
			DefaultRenderer renderer, String title) {
		return intent(context, PIE, dataset, renderer, title);
	}

	private static Intent intent(Context context, String kind, Serializable dataset,
			DefaultRenderer renderer, String title) {
		Intent intent = new Intent(context, GraphicalActivity.class);
		intent.putExtra(KIND, kind);
		intent.putExtra(DATASET, dataset);
		intent.putExtra(RENDERER, renderer);
		intent.putExtra(TITLE, title);
		return intent;
	}
}
