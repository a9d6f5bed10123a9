/*
 * Exports one database table to a CSV file under /TuberLog/ using three threads that share one
 * RingBufferString. The prepare thread opens the database, queries all rows, sizes the buffer,
 * puts a header line first, then starts the writer and, if its file opened, the reader. The reader
 * turns each row into a semicolon line and puts it into the buffer, stepping back and yielding
 * while the buffer is full. The writer drains the buffer into the file. Once the reader has set
 * LAST and the buffer is empty, the writer flushes, closes and tears everything down. The state
 * field is read and written only under the outer object's lock.
 */
package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.cytelin.tuberlog2.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FileWriterThread {

	private static final boolean D = false;
	private static final String TAG = "FWT";

	/**
	 * Set by the reader once the cursor is exhausted; the writer stops only when it sees this
	 * state with an empty buffer.
	 */
	private static final int LAST = 0x02;

	private PrepareThread mPreparethread;
	private DbReader mReaderThread;
	private MyWriter mWriterThread;
	private MyDBHelper mDbHelper;
	private SQLiteDatabase mDB;
	/**
	 * Stays 0 until the reader sets LAST, and is accessed only through the synchronized getState
	 * and setState.
	 */
	private int status;

	public FileWriterThread(Context context, String tableLabel) {
		mPreparethread = new PrepareThread(context, tableLabel);
		mPreparethread.start();
	}

	/**
	 * Runs on the writer thread at the end of the export: it interrupts and drops any thread still
	 * referenced, then closes the database and helper.
	 */
	private void close() {
		if (mPreparethread != null) {
			mPreparethread.interrupt();
			mPreparethread = null;
		}
		if (mReaderThread != null) {
			mReaderThread.interrupt();
			mReaderThread = null;
		}
		if (mWriterThread != null) {
			mWriterThread.interrupt();
			mWriterThread = null;
		}
		closeDB();
	}

	private void closeDB() {
		mDB.close();
		mDbHelper.close();
	}

	private synchronized int getState() {
		return status;
	}

	private synchronized void setState(int state) {
		status = state;
	}

	/**
	 * Synchronized on the outer object, so the thread swap cannot interleave with startWriter or
	 * with the state accessors.
	 */
	private synchronized void startReader(Cursor cursor, RingBufferString buffer) {

		if (mPreparethread != null) {
			mPreparethread.interrupt();
			mPreparethread = null;
		}
		if (mReaderThread != null) {
			mReaderThread.interrupt();
			mReaderThread = null;
		}

		mReaderThread = new DbReader(cursor, buffer);
		mReaderThread.start();
	}

	private synchronized void startWriter(RingBufferString buffer,
			String tableName, SQLiteDatabase database) {

		if (mPreparethread != null) {
			mPreparethread.interrupt();
			mPreparethread = null;
		}
		if (mWriterThread != null) {
			mWriterThread.interrupt();
			mWriterThread = null;
		}

		mWriterThread = new MyWriter(buffer, tableName);
		mWriterThread.start();
	}

	private class PrepareThread extends Thread {

		private String tableLabel;
		private Context myAppContext;

		private RingBufferString mBuff;

		protected PrepareThread(Context context, String tableLabel) {
			this.tableLabel = tableLabel;
			this.myAppContext = context;
		}

		/**
		 * Reads the raw label of the support-table row whose formatted table id matches, drops the
		 * text from its last tab on, and turns the remaining tabs into semicolons. For example,
		 * "a\tb\tc\tff" gives "a;b;c\r\n". It expects at least one matching row and a tab in the
		 * label.
		 */
		private String getColumnLabels(SQLiteDatabase db, Context context,
				String tableId) {

			Cursor cursor = db.query(context
					.getString(R.string.support_table),
					new String[] { context.getString(R.string.db_raw_label) },
					context.getString(R.string.db_formatted_tableId) + "=?",
					new String[] { String.valueOf(tableId) }, null, null, null);
			cursor.moveToNext();
			String result = cursor.getString(0);

			cursor.close();

			int index = result.lastIndexOf('\t');

			StringBuilder labels = new StringBuilder(result.substring(0,
					index));
			for (int i = 0; i < labels.length(); i++) {
				if (labels.charAt(i) == '\t')
					labels.setCharAt(i, ';');
			}
			labels.append("\r\n");
			return labels.toString();
		}

		@Override
		public void run() {
			mDbHelper = new MyDBHelper(myAppContext);
			// The table that is queried and named in the file comes from the helper's table id,
			// not from the label passed to the constructor.
			tableLabel = mDbHelper.getTableID(myAppContext);
			mDB = mDbHelper.getReadableDatabase();

			String[] columns = myAppContext.getResources().getStringArray(
					R.array.main_table_column_name_insert);
			// Rows are ordered by the first name in the insert column array.
			Cursor cursor = mDB.query(tableLabel, null, null, null, null, null,
					columns[0]);

			// Capacity is half the row count rounded, e.g. 101 rows give 51 and one row 1.
			int size = Math.round(cursor.getCount() / 2f);
			mBuff = new RingBufferString(size);
			// write column labels to buffer
			mBuff.putElement(getColumnLabels(mDB, myAppContext, tableLabel));

			// The reference is cleared before startWriter runs, so startWriter finds null and does
			// not interrupt this still-running thread.
			synchronized (FileWriterThread.this) {
				mPreparethread = null;
			}
			startWriter(mBuff, tableLabel, mDB);
			// Without its file the writer has ended: nothing is read for it.
			if (!mWriterThread.onWrite) {
				cursor.close();
				closeDB();
				return;
			}
			startReader(cursor, mBuff);
		}
	}

	/**
	 * Opens the CSV file in the constructor and truncates any existing file of that name; onWrite
	 * turns false if the file cannot be opened.
	 */
	private class MyWriter extends Thread {

		private boolean onWrite;
		private RingBufferString myBuffer;
		private FileWriter myWriter;

		protected MyWriter(RingBufferString buffer, String tableName) {
			onWrite = true;
			myBuffer = buffer;

			File saveDirectory = Environment.getExternalStorageDirectory();
			File file = new File(saveDirectory + "/TuberLog/");
			file.mkdirs();

			File csvFile = new File(file, tableName + ".csv");

			try {
				myWriter = new FileWriter(csvFile);
			} catch (IOException e) {
				e.printStackTrace();
				onWrite = false;
			}

		}

		@Override
		public void run() {
			// Polls the buffer without blocking. An IOException is logged and the loop goes on, so
			// only the LAST-and-empty branch ends it.
			while (onWrite) {
				try {
					if (myBuffer.hasMoreElements()) {
						myWriter.write(myBuffer.getNextElement());
						Log.d("written()", "");
					} else {
						if (FileWriterThread.this.getState() == LAST && !myBuffer.hasMoreElements()) {
							myWriter.flush();
							myWriter.close();
							onWrite = false;
							close();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "writingLinetoFile", e);
				}
			}
		}
	}

	private class DbReader extends Thread {

		private Cursor myCursor;
		private RingBufferString myBuffer;

		protected DbReader(Cursor cursor, RingBufferString buffer) {
			this.myCursor = cursor;
			this.myBuffer = buffer;
		}

		/**
		 * Reads column 0 as the iteration, column 1 as the time, and columns 2 and 3 as doubles.
		 * The doubles are formatted with at least three integer digits and exactly two decimals,
		 * so 5.5 gives 005 and 50. Each field is followed by a semicolon, and the line ends with
		 * CRLF.
		 */
		private String getLine() {
			StringBuilder strBuilder;
			NumberFormat format = new DecimalFormat("#000.00");
			int iteration;
			String time;

			iteration = myCursor.getInt(0);
			time = parseTime(myCursor.getString(1));

			strBuilder = new StringBuilder();
			strBuilder.append(iteration);
			strBuilder.append(';');
			strBuilder.append(time);
			strBuilder.append(';');
			strBuilder.append(format.format(myCursor.getDouble(2)));
			strBuilder.append(';');
			strBuilder.append(format.format(myCursor.getDouble(3)));
			strBuilder.append(';');
			strBuilder.append("\r\n");

			return strBuilder.toString();
		}

		/**
		 * Maps '.' and ' ' to ';' and '-' to '.', so text shaped "yyyy-MM-dd HH:mm:ss.SSS" becomes
		 * "yyyy.MM.dd;HH:mm:ss;SSS".
		 */
		private String parseTime(String time) {
			StringBuilder timeBuilder = new StringBuilder(time);
			for (int i = 0; i < timeBuilder.length(); i++) {
				if (timeBuilder.charAt(i) == '.')
					timeBuilder.setCharAt(i, ';');
				else if (timeBuilder.charAt(i) == ' ')
					timeBuilder.setCharAt(i, ';');
				else if (timeBuilder.charAt(i) == '-')
					timeBuilder.setCharAt(i, '.');
			}

			return timeBuilder.toString();
		}

		@Override
		public void run() {
			while (myCursor.moveToNext()) {

				if (!myBuffer.bufferFull()) {
					String line = getLine();
					myBuffer.putElement(line);

				} else {
					// set back cursor to previous position
					myCursor.moveToPrevious();
					yield();
				}
			}
			// LAST is set only after every row is in the buffer, so the writer cannot end before
			// the last line is queued.
			setState(LAST);
			// Cursor has moved beyond the last record. closing cursor now.
			myCursor.close();
			closeDB();
		}
	}
}
