package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.os.Handler;

import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;
import com.cytelin.tuberlog2.bluetooth.BytesBuffer;

/**
 * The thread that takes each line the logger sends, without its CR LF, from the buffer and hands
 * it to parseString.
 */
public abstract class Parser extends Thread {

	protected Context _mContext;
	protected Handler _mHandler;
	protected BluetoothConnector _mBluetooth;
	/**
	 * Data lines parsed.
	 */
	protected int _counter;
	/**
	 * The mode set by setMode or cancel; -1 and -2 stop data lines from being stored.
	 */
	protected int mState;
	private BytesBuffer mBuffer;
	private volatile boolean mRunning = true;

	public Parser() {
	}

	public Parser(Context context, Handler handler, BytesBuffer buffer, BluetoothConnector bluetooth) {
		_mContext = context;
		_mHandler = handler;
		mBuffer = buffer;
		_mBluetooth = bluetooth;
	}

	protected abstract void parseString(String line);

	@Override
	public void run() {
		while (mRunning && mBuffer != null) {
			try {
				String line = mBuffer.readLine(200);
				if (line != null && mRunning) {
					parseString(line);
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public int getCount() {
		return _counter;
	}

	public int getMode() {
		return mState;
	}

	public void setMode(int mode) {
		mState = mode;
	}

	/**
	 * Ends the thread in the given mode.
	 */
	public void cancel(int mode) {
		mState = mode;
		mRunning = false;
	}

	/**
	 * Ends the thread once the line at hand is parsed.
	 */
	public void finish() {
		mRunning = false;
	}

	/**
	 * The index of the first digit, -1 when there is none.
	 */
	public static int getNextDigitIndex(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) >= '0' && line.charAt(i) <= '9') {
				return i;
			}
		}
		return -1;
	}
}
