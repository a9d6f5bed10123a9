/*
 * Builds an AChartEngine pie-chart Intent in which each load class is a slice sized by the number
 * of measured rows that fall into it. When no load classes exist, a single "Dummy" slice holds all
 * rows instead. getCursor keeps the database in _db, and execute closes the cursor and the
 * database only after the values are filled.
 */
package com.cytelin.tuberlog2.diagramm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.util.LoadClass;
import com.cytelin.tuberlog2.util.MyDBHelper;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Pie chart of the value distribution over the load classes.
 */
public class PieChart extends AbstractDemoChart {
  
  private double[] values;
	
	private SQLiteDatabase _db;
	

  @Override
  public Intent execute(Context context) {
    Cursor c = getCursor(context);    
		
    int[] classes = LoadClass.getLoadClasses(context);
    String[] classesString;
    
    if (classes != null) {		    	
    	values = new double[classes.length];
			classesString = new String[classes.length];
		
			// E.g. class 3 gives the label "Klasse 3".
			for(int i = 0; i < classesString.length; i++)
				classesString[i] = "Klasse " + classes[i];
		
			LoadClass[] lc = LoadClass.getBounds(context, classes);
			
			values = classifyValues(c,lc);
		
		
		} else {
    	values = new double[1];
			
			classesString = new String[1];
			
			classesString[0] = "Dummy";
    	
    	// The single slice holds the full row count.
    	values[0] = c.getCount();
		}
    
    CategorySeries dataset = buildCategoryDataset("Klasse ", classesString, values);
    		    
    // values.length must not exceed the seven entries in LineChartIntent.COLORS.
    int[] colors = new int[values.length];
    
    System.arraycopy(LineChartIntent.COLORS, 0, colors, 0, colors.length);
    
    DefaultRenderer renderer = buildCategoryRenderer(colors);
    
    renderer.setLabelsTextSize(14);
    renderer.setApplyBackgroundColor(true);
    renderer.setBackgroundColor(Color.WHITE);
    
    c.close();
		
		_db.close();
    return org.achartengine.ChartFactory.getPieChartIntent(context, dataset, renderer, "Verteilung");
  }

	private Cursor getCursor(Context context){
		MyDBHelper m = new MyDBHelper(context);
		m.openDB(false);
		_db = m.getDB();
		
		String tableName = m.getTableID(context);
		
		String[] mainCols = context.getResources().getStringArray(R.array.main_table_column_name_insert);
		String[] valueColumns = new String[mainCols.length-2]; 
		// Copies length-2 names starting at offset length-2, which fits only when mainCols has at
		// most four entries; with four, the cursor gets columns 2 and 3.
		System.arraycopy(mainCols, mainCols.length - 2, valueColumns, 0, valueColumns.length);
		
		
		return _db.query(tableName, valueColumns, mainCols[0] + ">" + "'0'", null, null, null, mainCols[0]);
		
	}
	
	private double[] classifyValues(Cursor c, LoadClass[] lc){
		double[] values = new double[lc.length];
		
		// Counts stay raw here and the cursor is left open for execute to close; a value inside
		// several classes counts only for the first.
		while(c.moveToNext()){
			double s = c.getDouble(0);
			
			for(int i = 0; i < lc.length; i++){
				if(lc[i].containsValue(s)){
					values[i] += 1.0d;
					break;
				}
			}
		}
		
		return values;
	}
	
	@Override
	public String getDesc() {
		return "The budget per project for this year (pie chart)";
	}

	@Override
	public String getName() {
		return "Pie chart";
	}

}
