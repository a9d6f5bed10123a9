package com.cytelin.tuberlog2.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to one logger. The constructor connects, blocking until the link is up or has
 * failed, so it is built on a worker thread; it reports to the handler: 2 connecting, 3 connected,
 * -1 connection failed, -2 connection lost, 0 stopped. While connected, a thread puts every byte
 * received into the BytesBuffer.
 */
public class BluetoothConnector {

	private static final String TAG = "BluetoothConnector";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * One link at a time: the state of the newest connector.
	 */
	private static volatile boolean sConnected;

	private final Handler mHandler;
	private final BytesBuffer mBuffer;
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private Thread mReader;
	private volatile boolean mStopped;

	public BluetoothConnector(BluetoothDevice device, Handler handler, BytesBuffer buffer) {
		mHandler = handler;
		mBuffer = buffer;
		mHandler.obtainMessage(2).sendToTarget();
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			mSocket.connect();
			mOutStream = mSocket.getOutputStream();
			final InputStream in = mSocket.getInputStream();
			mReader = new Thread() {
				@Override
				public void run() {
					read(in);
				}
			};
		} catch (IOException e) {
			Log.e(TAG, "connect", e);
			sConnected = false;
			closeSocket();
			mHandler.obtainMessage(-1).sendToTarget();
			return;
		}
		sConnected = true;
		mReader.start();
		mHandler.obtainMessage(3).sendToTarget();
	}

	public static boolean isConnected() {
		return sConnected;
	}

	/**
	 * The command, then " a1", ",a2" and ",a3" for each argument that is not null, then CR.
	 */
	public String createInstr(String cmd, String a1, String a2, String a3) {
		StringBuilder instr = new StringBuilder(cmd);
		if (a1 != null) {
			instr.append(' ').append(a1);
		}
		if (a2 != null) {
			instr.append(',').append(a2);
		}
		if (a3 != null) {
			instr.append(',').append(a3);
		}
		return instr.append('\r').toString();
	}

	public synchronized void write(byte[] bytes) {
		if (mOutStream == null) {
			return;
		}
		try {
			mOutStream.write(bytes);
			mOutStream.flush();
		} catch (IOException e) {
			Log.e(TAG, "write", e);
		}
	}

	/**
	 * Closes the link on purpose: no loss is reported, only 0.
	 */
	public void stop() {
		mStopped = true;
		sConnected = false;
		closeSocket();
		if (mReader != null) {
			mReader.interrupt();
		}
		mHandler.obtainMessage(0).sendToTarget();
	}

	private void read(InputStream in) {
		byte[] chunk = new byte[1024];
		try {
			int length;
			while ((length = in.read(chunk)) != -1) {
				mBuffer.put(chunk, length);
			}
		} catch (IOException e) {
			Log.i(TAG, "read: " + e.getMessage());
		}
		if (!mStopped) {
			sConnected = false;
			closeSocket();
			mHandler.obtainMessage(-2).sendToTarget();
		}
	}

	private void closeSocket() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}
}
