/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine.chart;

/**
 * How the points of a line series are marked.
 */
public enum PointStyle {
	POINT
}
