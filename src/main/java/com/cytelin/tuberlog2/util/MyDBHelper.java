/*
 * SQLite helper that creates four tables from column lists in string resources and copies
 * iteration and marker timestamps into a chosen table. The shared handle mDB is set by onCreate or
 * openDB, and every query, insert, delete and drop goes through it. So openDB must run before
 * those calls, or they meet a null handle. insertMarker reads the two side tables filtered by
 * logger and start time and writes each row as an id and time pair.
 */
package com.cytelin.tuberlog2.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cytelin.tuberlog2.R;

public class MyDBHelper extends SQLiteOpenHelper {

	/**
	 * Set by openDB, and by onCreate while the framework is creating the file; stays null until
	 * one of them runs.
	 */
	private SQLiteDatabase mDB;
	private final Context mContext;
	private static final boolean D = true;

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	public static final String DATABASE_NAME = "tuberlog.db";

	public static final String SUPPORT_TABLE = "support_table";

	public static final String REP_TABLE = "iterattion_table";
	public static final String MARKER_TABLE = "marker_table";

	private static final String TAG = "MyDBHelper";

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 */
	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Builds the create string from the resource prefix, the table name and the comma-joined
	 * columns, e.g. {"a","b"} gives "<prefix> t (a,b);". An empty array throws, since the last
	 * column is read at length - 1. Returns false, and only logs, when execSQL throws.
	 */
	public boolean createTable(String tableTag, String[] columnsNames) {
		boolean isCreated = false;
		StringBuilder tempString = new StringBuilder(
				mContext.getString(R.string.create_table_tag));
		tempString.append(' ');
		tempString.append(tableTag);
		tempString.append(' ');
		tempString.append('(');
		for (int l = 0; l < columnsNames.length - 1; l++) {
			tempString.append(columnsNames[l]);
			tempString.append(',');
		}
		tempString.append(columnsNames[columnsNames.length - 1]);
		tempString.append(')');
		tempString.append(';');
		try {
			mDB.execSQL(tempString.toString());
			isCreated = true;
		} catch (SQLException e) {
			Log.e(TAG, "create table(" + tableTag + ")", e);
		}
		return isCreated;
	}

	public void deleteEntryFromTable(String tagTable, String whereClause) {
		// No bind arguments are passed, so whereClause must be complete SQL; a null clause deletes
		// every row.
		mDB.delete(tagTable, whereClause, null);
	}

	/**
	 * Failures are logged, not thrown, so a missing table is silently ignored.
	 */
	public void dropTable(String tagTable) {
		StringBuilder builder = new StringBuilder(
				mContext.getString(R.string.drop_table));
		builder.append(" " + tagTable);
		try {
			mDB.execSQL(builder.toString());
		} catch (SQLException e) {
			Log.e("mDB", "drop table", e);
		}
	}

	/**
	 * Matches the first resource column to name and the second to value, and orders by the third
	 * column.
	 */
	private Cursor getAdditionalInfo(String tableTag, String name, String value) {
		String[] addColumns = mContext.getResources().getStringArray(
				R.array.insert_add_table);
		StringBuilder whereClause = new StringBuilder();
		whereClause.append(addColumns[0]);
		whereClause.append("=?");
		whereClause.append(" AND ");
		whereClause.append(addColumns[1]);
		whereClause.append("=?");

		Cursor cursor = mDB.query(tableTag, null, whereClause.toString(),
				new String[] { name, value }, null, null, addColumns[2]);
		return cursor;
	}

	public SQLiteDatabase getDB() {
		return this.mDB;
	}

	/**
	 * Returns null when the preference has never been stored.
	 */
	public String getTableID(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString(context.getString(R.string.current_db_table),
				null);
	}

	/**
	 * A row that hits a unique or primary key conflict replaces the old one. The result is the new
	 * row id, or -1 on error.
	 */
	public long insertEntry(String tagTable, ContentValues values) {
		long result = mDB.insertWithOnConflict(tagTable, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Needed because createTable uses mDB, and during creation openDB has not yet assigned it.
		this.mDB = db;

		// create main table
		String[] mainColumns = mContext.getResources().getStringArray(
				R.array.main_table_column_name_create);
		createTable(mContext.getResources().getString(R.string.db_id), mainColumns);

		// create support table for comments
		String[] supportTableColumns = mContext.getResources().getStringArray(
				R.array.support_table_column_name_create);
		createTable(mContext.getResources().getString(R.string.support_table), supportTableColumns);

		// create iteration table
		String[] iterColumns = mContext.getResources().getStringArray(
				R.array.create_add_table);
		createTable(REP_TABLE, iterColumns);

		// create marker table with the same columns
		createTable(MARKER_TABLE, iterColumns);
	}

	public void openDB(boolean writing) throws SQLiteException {
		if (writing) {
			mDB = getWritableDatabase();
		} else {
			mDB = getReadableDatabase();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	/*
	 * copy iteration and marker rows into the given table
	 */
	public void insertMarker(String startTime, String logger, String tableTag) {
		Cursor iterationInfo = getAdditionalInfo(REP_TABLE, logger, startTime);
		Cursor markInfo = getAdditionalInfo(MARKER_TABLE, logger, startTime);
		String[] columns = mContext.getResources().getStringArray(
				R.array.main_table_column_name_insert);
		int cIterCount = iterationInfo.getCount();
		Log.i(TAG, "icount=" + cIterCount);
		int cMarkCount = markInfo.getCount();
		Log.i(TAG, "mcount=" + cMarkCount);
		// The loop runs to the larger count and interleaves rows. With 3 iteration rows and 1
		// marker row the order is iteration, marker, iteration, iteration.
		int maxIndex = cIterCount > cMarkCount ? cIterCount : cMarkCount;
		Log.i(TAG, "size=" + maxIndex);
		String time = null;
		Log.i(TAG, "insert info to DB");
		for (int i = 0; i < maxIndex; i++) {
			if (iterationInfo.moveToNext()) {
				// Column 2 is read as the timestamp. Iteration rows are stored with id -1 and
				// marker rows with -2.
				time = iterationInfo.getString(2);
				insertEntry(tableTag, markerRow(-1, time, columns));
			}
			if (markInfo.moveToNext()) {
				time = markInfo.getString(2);
				insertEntry(tableTag, markerRow(-2, time, columns));
			}
		}

		iterationInfo.close();
		markInfo.close();
	}

	/**
	 * The first name in colName receives the id and the second the time.
	 */
	private ContentValues markerRow(int objId, String currTime, String[] colName) {
		ContentValues cv = new ContentValues();
		cv.put(colName[0], objId);
		cv.put(colName[1], currTime);
		return cv;
	}
}
