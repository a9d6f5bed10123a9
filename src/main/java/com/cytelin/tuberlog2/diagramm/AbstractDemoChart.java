package com.cytelin.tuberlog2.diagramm;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * Helpers for the charts by category.
 */
public abstract class AbstractDemoChart extends AbstractChart {

  /**
   * The values under their categories, at the same index.
   */
  protected CategorySeries buildCategoryDataset(String title, String[] categories, double[] values) {
    CategorySeries series = new CategorySeries(title);
    for (int i = 0; i < values.length; i++) {
      series.add(categories[i], values[i]);
    }
    return series;
  }

  /**
   * One renderer for each colour, so a slice takes the colour at its index.
   */
  protected DefaultRenderer buildCategoryRenderer(int[] colors) {
    DefaultRenderer renderer = new DefaultRenderer();
    for (int color : colors) {
      SimpleSeriesRenderer r = new SimpleSeriesRenderer();
      r.setColor(color);
      renderer.addSeriesRenderer(r);
    }
    return renderer;
  }
}
