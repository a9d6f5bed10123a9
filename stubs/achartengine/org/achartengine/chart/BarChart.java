/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.chart;

/**
 * The bar chart kind; its Type says how several series share the bars.
 */
public class BarChart {

	public enum Type {
		DEFAULT
	}
}
