package com.cytelin.tuberlog2.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cytelin.tuberlog2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Records iteration and marker timestamps; inserts happen on the DBWriter thread, which is woken
 * by notify and takes the entries in the order they came.
 */
public class MeasureDataWriter {

	private static final String TAG = "MeasureDataWriter";
	private static final boolean D = true;

	private final LinkedList<ContentValues> mEntry = new LinkedList<ContentValues>();
	private MyDBHelper mHelper;
	private DBWriter mWriter;
	private String mTimeStamp;
	private String mLoggerId;

	private Context mContext;
	private final LinkedList<String> mTable = new LinkedList<String>();

	private int measureInc;
	private int markInc;

	public MeasureDataWriter(Context context, String loggerId, String timeStamp) {
		// Iterations are counted from 1; markInc starts at the int default of 0.
		measureInc = 1;
		this.mContext = context;
		this.mLoggerId = loggerId;
		this.mTimeStamp = timeStamp;
		mHelper = new MyDBHelper(context);
		mWriter = new DBWriter(this);
		mWriter.start();
	}

	/**
	 * Values are placed by position in insert_add_table: logger, reference time, created time,
	 * counter. Any further labels get no value.
	 */
	private ContentValues createDbLine(String loggerId, String refCreated,
			String createdTimeStamp, int valueId) {
		ContentValues values = new ContentValues();
		Resources res = mContext.getResources();

		String[] columnLabels = res
				.getStringArray(R.array.insert_add_table);

		for (int i = 0; i < columnLabels.length; i++) {
			switch (i) {

			case 0:
				values.put(columnLabels[i], loggerId);
				break;
			case 1:
				values.put(columnLabels[i], refCreated);
				break;
			case 2:
				values.put(columnLabels[i], createdTimeStamp);
				break;
			case 3:
				values.put(columnLabels[i], valueId);
				break;
			default:
				break;
			}
		}

		return values;
	}

	private String createTimestamp() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSS");
		return dateFormat.format(date);
	}

	/**
	 * The entry is queued under this object's lock and notify wakes DBWriter, which inserts it
	 * once it reacquires the lock. The return value is the next counter, e.g. the entry written
	 * with 0 returns 1.
	 */
	public synchronized int incrementMarker() {
		String timeStamp = createTimestamp();
		mTable.add("marker_table");
		mEntry.add(createDbLine(mLoggerId, mTimeStamp, timeStamp, markInc));
		markInc += 1;
		notify();
		return markInc;
	}

	public synchronized int incrementReplay() {
		String timeStamp = createTimestamp();
		mTable.add("iterattion_table");
		mEntry.add(createDbLine(mLoggerId, mTimeStamp, timeStamp, measureInc));
		measureInc += 1;
		notify();
		return measureInc;
	}

	/**
	 * Waits at most 500 ms for the writer thread to end, then closes the database.
	 */
	public void stop() {
		mWriter.cancel();
		try {
			mWriter.join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mHelper.close();
	}

	private class DBWriter extends Thread{

		private static final String mTAG = "AddDbWriter";
		private boolean mRun;
		private MeasureDataWriter inWriter;

		protected DBWriter(MeasureDataWriter writer) {
			this.inWriter = writer;
			mRun = true;
		}

		/**
		 * The interrupt makes a pending wait() throw, so the run loop breaks even without another
		 * notify.
		 */
		protected void cancel() {
			synchronized (this) {
				mRun = false;
				notify();
				this.interrupt();
			}

		}

		@Override
		public void run() {
			mHelper.openDB(true);
			while (mRun) {
				synchronized (inWriter) {
					try {
						// Waits on the outer writer's monitor, which incrementMarker and
						// incrementReplay notify, unless an entry is already queued.
						while (mEntry.isEmpty()) {
							inWriter.wait();
						}
					} catch (InterruptedException e) {
						break;
					}
					ContentValues entry = mEntry.poll();
					mHelper.insertEntry(mTable.poll(), entry);
					Log.i(mTAG, entry.toString());
				}
			}
		}
	}

}
