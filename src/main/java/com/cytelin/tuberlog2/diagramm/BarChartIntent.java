/*
 * Builds an AChartEngine bar-chart Intent that shows, for each load class, the rounded percentage
 * of measured rows whose first value column falls into that class. execute opens the database
 * through getCursor, which keeps the handle in _db so that execute can close it after the rows
 * have been read. classifyValues counts the rows and raises the maxY field, and setChartSettings
 * later reads maxY for the top of the y-axis. Each class becomes its own single-bar series, so it
 * gets its own color and legend title. Without load classes, one zero bar is drawn instead.
 */
package com.cytelin.tuberlog2.diagramm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.LoadClass;
import com.cytelin.tuberlog2.util.MyDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BarChartIntent extends AbstractDemoChart {

	/**
	 * the % sign for output
	 */
	public static final char PERCENT = '%'; 

	private String chartTitle;
	private String xTitle;

	private String yTitle;
	
	private String[] titles;
	
	/**
	 * Set by getCursor and closed at the end of execute, so getCursor must run before that close.
	 */
	private SQLiteDatabase _db;
	
	private int maxY;
	
	
	

	@Override
	public Intent execute(Context context) {
		Cursor c = getCursor(context);
		List<double[]> values = new ArrayList<double[]>();
		
		int[] classes = LoadClass.getLoadClasses(context);
		
		if (classes != null) {
			titles = new String[classes.length];
			LoadClass[] lc = LoadClass.getBounds(context,classes);
			
			double[] percentages = classifyValues(c,lc);
			
			// Class i gets a vector with its percentage at index i and zeros elsewhere, e.g.
			// percentages {20, 50} give {20, 0} and {0, 50}; getBarDataset reads only index i.
			for(int i = 0; i < percentages.length;i++){
				double[] v = new double[percentages.length];
				
				for(int j = 0; j < percentages.length; j++){
					if(j != i){
						v[j] = 0.0;
					}else{
						v[j] = percentages[i];
						
						titles[i] = "[" + lc[j].getLowerBound() + " - " + lc[j].getUpperBound() + "]";
					}
				}
				values.add(v);
			}
		} else {
			// Without load classes, one zero bar is shown and maxY 0 makes the y-axis run from 0
			// to 5.
			double[] v = new double[1];
			titles = new String[1];
			titles[0] = context.getResources().getString(R.string.bar_x_axis_label);
			
			maxY = 0;
			
			v[0] = maxY;
			values.add(v); 
			
		}
		
		c.close();
		_db.close();
		
		
		
		// One color per series, copied from the seven entries in LineChartIntent.COLORS;
		// values.size() must stay at seven or below for arraycopy to succeed.
		int[] colors = new int[values.size()];
		System.arraycopy(LineChartIntent.COLORS, 0, colors, 0, colors.length);
		
		XYMultipleSeriesDataset dataset = getBarDataset(values,titles);
		
		
		
		XYMultipleSeriesRenderer renderer = getBarRenderer(colors);
		
		// Must be set before setChartSettings, which reads this field.
		yTitle = context.getResources().getString(R.string.bar_y_axis_label) + " %";

		
		// Relies on maxY already computed by classifyValues.
		setChartSettings(renderer);

	
		return org.achartengine.ChartFactory.getBarChartIntent(context, dataset, renderer, BarChart.Type.DEFAULT);
	}
	


	@Override
	public String getDesc() {
		return "The monthly sales for the last 2 years (stacked bar chart)";
	}

	@Override
	public String getName() {
		return "Sales stacked bar chart";
	}
	
	private Cursor getCursor(Context context){
		MyDBHelper m = new MyDBHelper(context);
		m.openDB(false);
		_db = m.getDB();
		
		String tableName = m.getTableID(context);
		
		String[] mainCols = context.getResources().getStringArray(R.array.main_table_column_name_insert);
		// Skips the first two column names, so cursor column 0 is mainCols[2], the value that
		// classifyValues reads.
		String[] valueColumns = new String[mainCols.length-2]; 
		System.arraycopy(mainCols, 2, valueColumns, 0, valueColumns.length);
		
		
		// Keeps only rows whose mainCols[0] compares greater than '0', sorted by that column.
		return _db.query(tableName, valueColumns, mainCols[0] + ">" + "'0'", null, null, null, mainCols[0]);
		
	}
	
	private double[] classifyValues(Cursor c, LoadClass[] lc){
		double[] values = new double[lc.length];
		
		// Taken before iterating and includes rows that match no class, so the percentages can add
		// up to less than 100.
		int size = c.getCount();
		
		while(c.moveToNext()){
			double s = c.getDouble(0);
			
			for(int i = 0; i < lc.length; i++){
				// Because of the break, a value inside several classes counts only for the first
				// one.
				if(lc[i].containsValue(s)){
					values[i] += 1.0d;
					break;
				}
			}
		}
		
		c.close();
		
		double[] percentages = new double[values.length];
		for(int i = 0; i < percentages.length; i++){
			// E.g. 3 of 8 rows give 37.5, which rounds to 38; an empty cursor gives 0/0, which is
			// NaN, and Math.round turns that into 0.
			percentages[i] = Math.round((values[i] * 100) / (double) (size)); 
			
			// maxY is a field and is only ever raised here.
			if(percentages[i] > maxY)
				maxY = (int) percentages[i];
		}
		
		return percentages;
	}
	
	/**
	 * builds one bar series per load class
	 */
    private XYMultipleSeriesDataset getBarDataset(List<double[]> values, String[] titles) {
    	XYMultipleSeriesDataset xyMultipleSerie = new XYMultipleSeriesDataset();
    	
    	// Only v[i] is added, so series i holds exactly one bar; titles needs at least
    	// values.size() entries.
    	for(int i = 0; i< values.size(); i++){
    		double[] v = values.get(i);
    		CategorySeries cs = new CategorySeries(titles[i]);
    
    		cs.add(v[i]);  
    		
    		xyMultipleSerie.addSeries(cs.toXYSeries());
    	}
    	  return xyMultipleSerie;
	  }
	
	
	/**
	 * complete the renderer
	 */
	public XYMultipleSeriesRenderer getBarRenderer(int[] colors){
		XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();
		
	    xyMultipleSeriesRenderer.setAxisTitleTextSize(16);
	    xyMultipleSeriesRenderer.setChartTitleTextSize(20);
	    xyMultipleSeriesRenderer.setLabelsTextSize(15);
	    xyMultipleSeriesRenderer.setLegendTextSize(15);
	    xyMultipleSeriesRenderer.setMargins(new int[] { 20, 30, 15, 0 });
		
		
		
		// One series renderer per color, in the same order as the dataset's series, and each
		// prints its value on the bar.
		for (int color : colors) {
		      XYSeriesRenderer r = new XYSeriesRenderer();
		      r.setColor(color);		      
		      r.setDisplayChartValues(true);
		      xyMultipleSeriesRenderer.addSeriesRenderer(r);
		}
		
		return xyMultipleSeriesRenderer;
	}
	
	
	/**
	 * Setting the chartContext
	 */
	private void setChartSettings(XYMultipleSeriesRenderer r) {

		r.setChartTitle(LineChartIntent.MEASUREMENT_ID);
	    r.setYTitle(yTitle);
	    // The x-axis spans 0 to 2 with no labels; the legend carries the class titles.
	    r.setXAxisMin(0);
	    r.setXAxisMax(2);
	    r.setXLabels(0);
	    
	    r.setYAxisMin(0);
	    // Five points of headroom, e.g. maxY 43 gives an axis up to 48.
	    r.setYAxisMax(maxY + 5);
	    
	    r.setZoomButtonsVisible(true);

	    r.setShowGrid(true);
	    
	    r.setYLabelsAlign(Paint.Align.LEFT);

	    r.setBarWidth(50);
	    r.setBarSpacing(0.5);
	    
	}

}
