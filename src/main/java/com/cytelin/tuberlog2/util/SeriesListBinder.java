/*
 * Colours the rows of a SimpleAdapter list by matching each row's text against two lists of
 * top-line values read once, in the constructor, from the support table: rows flagged empty and
 * rows not flagged. A row matching a non-empty entry gets STORED, one matching an empty entry gets
 * EMPTY, anything else stays black. Table changes after construction are not seen until a new
 * binder is made.
 */
package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cytelin.tuberlog2.R;

public class SeriesListBinder implements SimpleAdapter.ViewBinder {

	private static final int STORED = 0xFF00FF00;
	private static final int EMPTY = 0xFFFFFF00;
	private String[] emptyMeasure;
	private String[] measureId;
	
	public SeriesListBinder(Context context)
	{
		emptyMeasure = getEmptyMeasureList(context);
		measureId = getMeasureList(context);
	}

	/**
	 * Opens and closes its own helper; the array is sized from the cursor count, so it holds
	 * exactly the rows whose empty column is '1'.
	 */
	private String[] getEmptyMeasureList(Context context) {
		String emptyColumn = context.getString(R.string.db_support_table_empty_column);
		MyDBHelper dbHelper = new MyDBHelper(context);
		dbHelper.openDB(false);
		
		Cursor cursor = dbHelper.getDB().query(context.getString(R.string.support_table), 
				new String[] {context.getString(R.string.db_support_top_line_column)}, 
				emptyColumn + "='1'", null, null, null, null);

		String [] ids = new String[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			ids[i++] = cursor.getString(0);
		}
		cursor.close();
		dbHelper.close();
		return ids;
	}

	/**
	 * Same query as getEmptyMeasureList, but for rows whose empty column is '0'.
	 */
	private String[] getMeasureList(Context context) {
		String emptyColumn = context.getString(R.string.db_support_table_empty_column);
		MyDBHelper dbHelper = new MyDBHelper(context);
		dbHelper.openDB(false);
		
		Cursor cursor = dbHelper.getDB().query(context.getString(R.string.support_table), 
				new String[] {context.getString(R.string.db_support_top_line_column)}, 
				emptyColumn + "='0'", null, null, null, null);

		String [] ids = new String[cursor.getCount()];
		int i = 0;
		while (cursor.moveToNext()) {
			ids[i++] = cursor.getString(0);
		}
		cursor.close();
		dbHelper.close();
		return ids;

	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		TextView tv = (TextView) view;

		int color = 0xFF000000;
		// Only text for which Parser.getNextDigitIndex returns 0 is parsed; other rows keep the
		// black background.
		if (Parser.getNextDigitIndex(textRepresentation) == 0)
		{
			int idx1 = textRepresentation.indexOf('.') - 2;
			int idx2 = textRepresentation.lastIndexOf(':') + 3;

			if (idx1 > 0 && idx2 > 0)
			{
				// Keeps from two characters before the first '.' through the two characters after
				// the last ':'.
				String txt = textRepresentation.substring(idx1, idx2);

				// Look for id in list of measures id
				for (int i = 0; i < Math.max(measureId.length, emptyMeasure.length); i++)
				{
					// At each index the stored entry is tested before the empty one, and the first
					// match found ends the loop.
					if (i < measureId.length) {
						// Stored ids are cut from two characters before the first '.' up to, but
						// not including, the last '.'.
						int idx21 = measureId[i].indexOf('.') - 2;
						int idx22 = measureId[i].lastIndexOf('.');

						if (measureId[i].substring(idx21, idx22).equals(txt.trim()))
						{
							color = STORED;
							break;
						}
					}
					if (i < emptyMeasure.length) {
						int idx21 = emptyMeasure[i].indexOf('.') - 2;
						int idx22 = emptyMeasure[i].lastIndexOf('.');

						if (emptyMeasure[i].substring(idx21, idx22).equals(txt.trim()))
						{
							color = EMPTY;
							break;
						}
					}
				}
			}
		}

		tv.setBackgroundColor(color);
		tv.setText(textRepresentation);
		// Returning true tells SimpleAdapter the view is already bound, so it does not set the
		// text itself.
		return true;
	}

}
