/*
 * Builds and configures achartengine renderers for the XY charts. A subclass first gets a
 * multiple-series renderer holding one series renderer per colour, then sets its titles, axis
 * bounds and colours with setChartSettings.
 */
package com.cytelin.tuberlog2.diagramm;

import org.achartengine.chart.PointStyle;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Helpers for the XY charts.
 */
public abstract class AbstractChart implements IChart {

  /**
   * One series renderer for each colour, with the point style at the same index.
   */
  protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    // The loop runs over colors, so styles needs at least as many entries: a shorter array throws
    // ArrayIndexOutOfBoundsException, and extra styles are ignored.
    for (int i = 0; i < colors.length; i++) {
      XYSeriesRenderer r = new XYSeriesRenderer();
      r.setColor(colors[i]);
      r.setPointStyle(styles[i]);
      renderer.addSeriesRenderer(r);
    }
    return renderer;
  }

  /**
   * Overwrites the renderer's titles, bounds and colours with exactly the values given; for
   * example xMin 0 and xMax 10 fix the x axis to 0..10.
   */
  protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
      String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
      int labelsColor) {
    renderer.setChartTitle(title);
    renderer.setXTitle(xTitle);
    renderer.setYTitle(yTitle);
    renderer.setXAxisMin(xMin);
    renderer.setXAxisMax(xMax);
    renderer.setYAxisMin(yMin);
    renderer.setYAxisMax(yMax);
    renderer.setAxesColor(axesColor);
    renderer.setLabelsColor(labelsColor);
  }
}
