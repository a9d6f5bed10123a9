package com.cytelin.tuberlog2.diagramm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.MyDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Time line chart of the measured values.
 */
public class LineChartIntent extends AbstractChart {

  private static final boolean D = false;
  private static final String TAG = "LineChartIntent";

  /**
   * Set by getLabels to the measurement id cut at its last '.'; also used as the title by
   * BarChartIntent; null until a matching support row is read.
   */
  public static String MEASUREMENT_ID;

  /**
   * Also colours the bar and pie charts, which caps them at 7 series.
   */
  public static final int[] COLORS = new int[] { Color.GREEN, Color.LTGRAY, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.GRAY, Color.RED };
  public static final int[] ADD_COLORS = new int[] { Color.BLACK, Color.BLUE };

  public static final PointStyle[] STYLES = new PointStyle[] { PointStyle.POINT, PointStyle.POINT, PointStyle.POINT, PointStyle.POINT,
      PointStyle.POINT };

  private String[] _columnLabel;

  private XYMultipleSeriesDataset mDataset;

  private double xMin, xMax;
  private double _valMin, _valMax;

  @Override
  public Intent execute(Context context) {

    // create database reference
    MyDBHelper m = new MyDBHelper(context);
    m.openDB(false);
    final SQLiteDatabase db = m.getDB();

    // get correct table
    final String tableId = m.getTableID(context);

    // get the additional infoLabels
    String[] addInfoLabels = context.getResources().getStringArray(R.array.line_add_info_labels);

    // get the labels for the charts
    String[] mainCol = context.getResources().getStringArray(R.array.main_table_column_name_insert);
    // At least 6 entries: valueAxis gets length - 5 slots and one element is copied into it, e.g.
    // 7 labels give valueAxis length 2, filled only at [0].
    String[] infoLabels = getLabels(tableId, db, context);
    // A table that no support row names has no labels; its values go under the value column.
    if (infoLabels == null) {
      infoLabels = new String[] { mainCol[0], mainCol[1], "", "", mainCol[2], mainCol[3] };
    }

    // label of the value diagramm
    String[] valueAxis = new String[infoLabels.length - 5];

    // the first element is a value diagramm, the rest are coefficient of the
    // values
    System.arraycopy(infoLabels, infoLabels.length - 2, valueAxis, 0, 1);

    // array to hold all column labels
    _columnLabel = new String[mainCol.length - 3];

    // Outside a German display language, the value series label is replaced by the localized
    // acceleration string.
    if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase(Locale.GERMAN.getDisplayLanguage())) {
      valueAxis[0] = context.getResources().getString(R.string.acceleration);
    }

    // the labels of all series
    String[] seriesLabels = new String[valueAxis.length + addInfoLabels.length];

    // Order matters: getValueSeries writes values to series 0 and marker rows to series 1 and 2,
    // so seriesLabels needs at least 3 labels.
    System.arraycopy(valueAxis, 0, seriesLabels, 0, valueAxis.length);
    System.arraycopy(addInfoLabels, 0, seriesLabels, valueAxis.length, addInfoLabels.length);

    int[] seriesColors = new int[valueAxis.length + ADD_COLORS.length];
    // Value series take COLORS first, then the two ADD_COLORS for the additional series.
    System.arraycopy(COLORS, 0, seriesColors, 0, valueAxis.length);
    System.arraycopy(ADD_COLORS, 0, seriesColors, valueAxis.length, ADD_COLORS.length);

    PointStyle[] pStyles = new PointStyle[seriesLabels.length];
    System.arraycopy(STYLES, 0, pStyles, 0, seriesLabels.length);

    // fill the labels column
    System.arraycopy(mainCol, 2, _columnLabel, 0, _columnLabel.length);

    // the thread which creates the time series
    Thread t = new Thread() {

      @Override
      public void run() {

        // query all columns of the table, ordered by time
        Cursor timeCursor = db.query(tableId, null, null, null, null, null, mainCol[1]);

        // get the values
        // get the time stamps from the tables
        try {
          // Reads cursor columns by position: 0 is the record kind, 1 the timestamp, 2 the value,
          // so this depends on the table's column order.
          getValueSeries(timeCursor, seriesLabels, seriesLabels.length);
        } catch (ParseException e1) {
          e1.printStackTrace();
        }
      }
    };

    // start thread to query the complete table
    t.start();
    try {
      // Joining makes the query synchronous; mDataset has to be filled before the intent is built
      // below.
      t.join();
    } catch (InterruptedException e) {
      Log.e(TAG, "wait to join", e);
    }

    // create descriptions for the time chart
    XYMultipleSeriesRenderer mRenderer = buildRenderer(seriesColors, pStyles);
    String xTitle = context.getString(R.string.line_x_axis_label);
    String yTitle = context.getString(R.string.line_y_axis_label);

    // set the chart settings
    setChartSettings(mRenderer, MEASUREMENT_ID, xTitle, yTitle, xMin, xMax, (_valMin - 1), _valMax, Color.DKGRAY, Color.BLACK);

    // set up the settings for labels etc.
    mRenderer.setXAxisMin(xMin - 1000);
    mRenderer.setChartTitleTextSize(17);
    mRenderer.setXLabels(14);
    mRenderer.setYLabels(8);
    mRenderer.setLabelsTextSize(16);
    mRenderer.setLegendTextSize(15);
    mRenderer.setAxisTitleTextSize(19);
    mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
    mRenderer.setZoomRate(1.9f);
    mRenderer.setShowGrid(true);
    mRenderer.setAntialiasing(true);

    mRenderer.setZoomButtonsVisible(true);
    mRenderer.setApplyBackgroundColor(true);
    mRenderer.setBackgroundColor(Color.WHITE);
    mRenderer.setMarginsColor(Color.WHITE);
    mRenderer.setMargins(new int[] { 15, 55, 25, 5 });

    // Closed only after the thread finished; getValueSeries has already closed its cursor.
    db.close();

    // The pattern formats time-axis labels; mDataset comes from getValueSeries. mRenderer has a
    // series renderer for each of its series.
    return org.achartengine.ChartFactory.getTimeChartIntent(context, mDataset, mRenderer, "HH:mm:ss.SSS");
  }

  /**
   * get all labels of a main table
   */
  private String[] getLabels(String tableName, SQLiteDatabase db, Context context) {

    // get the labels form the support table columns
    String[] supCol = context.getResources().getStringArray(R.array.support_table_column_name_insert);
    String supportTable = context.getString(R.string.support_table);

    // Read back by position: 0 is the measurement id, 1 the tab-separated labels, 2 the table
    // name.
    final String[] projection = { supCol[1], supCol[3], supCol[4] };

    // the cursor on the support column
    Cursor c = db.query(supportTable, projection, null, null, null, null, supCol[0]);

    String label = null;

    // search through all possible labels
    while (c.moveToNext()) {
      // Rows without a table name are skipped; if several rows match, the last in supCol[0] order
      // wins.
      final String sTable = c.getString(2);
      if (sTable != null)
        if (sTable.equals(tableName)) {
          label = c.getString(1);

          // complete measurementId
          String measurementId = c.getString(0);
          // Keeps the part before the last '.', e.g. "run.3" gives "run"; a value with no '.'
          // makes substring throw.
          MEASUREMENT_ID = measurementId.substring(0, measurementId.lastIndexOf('.'));
        }
    }
    c.close();

    // the vector to hold the label information
    Vector<String> v = new Vector<String>();

    // split the tab separated label information
    if (label != null) {
      // Splits on tab; text after the final tab is dropped, e.g. "a\tb\tc" gives [a, b].
      while (-1 != label.indexOf('\t')) {
        v.add(label.substring(0, label.indexOf('\t')));
        label = label.substring(label.indexOf('\t') + 1);
      }

      // the return value
      String[] ret = new String[v.size()];
      for (int i = 0; i < ret.length; i++) {
        ret[i] = v.elementAt(i);
      }
      return ret;
    }
    // Null when no support row names this table.
    return null;
  }

  /**
   * get the time series from the cursor
   */
  private void getValueSeries(Cursor c, String[] labels, int size) throws ParseException {

    // Timestamps must match this pattern; a mismatch throws ParseException before any series is
    // added, leaving mDataset empty.
    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // create empty dataset
    mDataset = new XYMultipleSeriesDataset();

    // create one series per label
    TimeSeries[] ts = new TimeSeries[size];
    // labels must hold at least size entries.
    for (int i = 0; i < ts.length; i++) {
      ts[i] = new TimeSeries(labels[i]);
    }

    // fill the timeseries with the values
    while (c.moveToNext()) {
      int rec = c.getInt(0);

      // negative records are markers drawn at a fixed height
      switch (rec) {
      // Marker rows are drawn at fixed height 600: -2 in series 2, -1 in series 1; every other
      // value, including other negatives, is a measurement.
      case -2:
        ts[2].add(myFormat.parse(c.getString(1)), 600);
        break;
      case -1:
        ts[1].add(myFormat.parse(c.getString(1)), 600);
        break;
      // the acceleration detection
      default:
        ts[0].add(myFormat.parse(c.getString(1)), c.getDouble(2));
        break;
      }
    }

    // add all series to the dataset
    for (int i = 0; i < ts.length; i++) {
      mDataset.addSeries(ts[i]);
    }
    c.close();
  }

  /**
   * Fill the renderer used for the time chart with its configuration
   */
  @SuppressWarnings("deprecation")
  private XYMultipleSeriesRenderer getDemoRenderer() {
    // Three series renderers, matched by index to series 0, 1 and 2.
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    renderer.setChartTitle(MEASUREMENT_ID);

    renderer.setAxisTitleTextSize(16);
    renderer.setChartTitleTextSize(20);
    renderer.setLabelsTextSize(15);
    renderer.setLegendTextSize(15);
    renderer.setPointSize(5f);
    renderer.setMargins(new int[] { 20, 30, 15, 0 });

    XYSeriesRenderer rr = new XYSeriesRenderer();
    rr.setColor(Color.GREEN);
    renderer.addSeriesRenderer(rr);

    rr = new XYSeriesRenderer();
    rr.setColor(Color.WHITE);
    renderer.addSeriesRenderer(rr);

    rr = new XYSeriesRenderer();
    rr.setColor(Color.BLUE);
    renderer.addSeriesRenderer(rr);

    renderer.setAxesColor(Color.DKGRAY);
    renderer.setLabelsColor(Color.LTGRAY);
    renderer.setZoomButtonsVisible(true);
    renderer.setAxesColor(Color.DKGRAY);
    renderer.setLabelsColor(Color.LTGRAY);
    renderer.setZoomButtonsVisible(true);
    return renderer;
  }

  /**
   * get a list with all time strings
   */
  private ArrayList<Date[]> getTimestamp(final Cursor c, final int size) {
    // Every list entry references the same Date array, e.g. size 3 adds it three times; a failed
    // parse leaves null at that index.
    final ArrayList<Date[]> tStamp = new ArrayList<Date[]>(size);

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {
        Date[] stamps = new Date[c.getCount()];

        // The thread is joined below, so the list is complete when returned.
        int i = 0;
        while (c.moveToNext()) {
          SimpleDateFormat tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
          try {
            stamps[i] = tmp.parse(c.getString(0));
          } catch (ParseException e) {
            Log.e(TAG, "Parsing Time", e);
          }
          i++;
        }
        c.close();

        for (int j = 0; j < size; j++) {
          tStamp.add(stamps);
        }
      }
    });
    t.start();
    try {
      t.join();
    } catch (InterruptedException e) {
      Log.e(TAG, "mTimeSeries thread", e);
    }
    return tStamp;
  }

  private void setXMax(Date max) throws ParseException {
    xMax = max.getTime();
  }

  private void setXMin(String min) throws ParseException {
    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    Date d = myFormat.parse(min);
    xMin = d.getTime();
  }

  private XYMultipleSeriesDataset getDateDataset() {
    return null;
  }

  @Override
  public String getDesc() {
    return "Line graph";
  }

  @Override
  public String getName() {
    return "line diagramm";
  }
}
