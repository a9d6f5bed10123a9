/*
 * Copies the iteration and marker timestamps of one logger and reference time into a measurement
 * table once that table's name is known. run waits on this object's lock until setTableId stores
 * the table, opens a writable database and notifies. It then queries both tables ordered by
 * timestamp, writes their rows interleaved as -1 and -2 entries, and closes the cursors and the
 * database. If setTableId ran first, tableKnown skips the wait. An interrupt from cancel during
 * the wait ends run without writing.
 */
package com.cytelin.tuberlog2.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cytelin.tuberlog2.R;

public class MeasureInfoJoiner extends Thread {

	private static final boolean D = true;
	private static final String TAG = "MeasureInfoJoiner";

	private Context mContext;
	/**
	 * Set under the same lock as the wait, so a notify sent before run starts waiting is not lost.
	 */
	private boolean tableKnown;
	private String mLogger;
	private String mTime;
	private String mTable;
	private String[] mColumn;
	private SQLiteDatabase mDatabase;

	public MeasureInfoJoiner(Context context, String referenceTime,
			String logger) {
		mContext = context;
		mTime = referenceTime;
		mLogger = logger;
		Resources res = mContext.getResources();

		mColumn = res.getStringArray(R.array.main_table_column_name_insert);
	}

	public void cancel() {
		this.interrupt();
	}

	@Override
	public void run() {
		if (D)
			Log.i(TAG, "run()");
		synchronized (this) {
			if (!tableKnown)
				try {
					if (D)
						Log.i(TAG, "wait");
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

			Cursor iterationInfo = getAdditionalInfo("iterattion_table",
					mLogger, mTime);
			Cursor markInfo = getAdditionalInfo("marker_table", mLogger, mTime);

			int icount = iterationInfo.getCount();
			if (D)
				Log.i(TAG, "icount=" + icount);
			int mcount = markInfo.getCount();
			if (D)
				Log.i(TAG, "mcount=" + mcount);

			// The loop runs for the larger count. With 3 iterations and 5 markers, it makes 5
			// passes: each of the first 3 writes an iteration and then a marker, and the last 2
			// write markers only.
			if (mcount > icount)
				icount = mcount;

			if (D) {
				Log.i(TAG, "size=" + icount);
				Log.i(TAG, "insert info to DB");
			}

			// -1 marks an iteration entry, -2 an external marker
			for (int i = 0; i < icount; i++) {
				// Column 2 of each row is written as the created time.
				if (iterationInfo.moveToNext())
					writeToDb(-1, iterationInfo.getString(2));

				if (markInfo.moveToNext())
					writeToDb(-2, markInfo.getString(2));

			}
			iterationInfo.close();
			markInfo.close();
			// This closes the database that setTableId opened.
			mDatabase.close();
		}
	}

	/**
	 * Sets the tableId in which the Information are written and wakes run, which copies the rows
	 * and closes the database.
	 * 
	 * @param tableId
	 */
	public synchronized void setTableId(String tableId) {
		mTable = tableId;
		MyDBHelper helper = new MyDBHelper(mContext);
		mDatabase = helper.getWritableDatabase();
		tableKnown = true;
		notify();
	}

	/**
	 * Fills only the first two insert columns, with the id and the time, and leaves the rest of
	 * the row to the table's defaults.
	 */
	private void writeToDb(int id, String createdTime) {
		ContentValues values = new ContentValues();
		values.put(mColumn[0], id);
		values.put(mColumn[1], createdTime);
		mDatabase.insert(mTable, null, values);
		if (D)
			Log.i(TAG, values.toString());
	}

	/**
	 * Fetches the entries of the given table for the logger and reference
	 * time.
	 * 
	 * @return the Cursor object to the table content
	 */
	private Cursor getAdditionalInfo(String tableID, String loggerID,
			String refCreated) {
		String[] cols = mContext.getResources().getStringArray(
				R.array.insert_add_table);

		// Builds "col0=? AND col1=?" so the logger and reference time are passed as bound
		// arguments, not as text in the clause.
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(cols[0]);
		whereClause.append("=? AND ");
		whereClause.append(cols[1]);
		whereClause.append("=?");

		String[] whereArgs = new String[] { String.valueOf(loggerID),
				String.valueOf(refCreated) };

		String orderBy = cols[2];

		return mDatabase.query(tableID, null,
				whereClause.toString(), whereArgs, null, null, orderBy);
	}
}
