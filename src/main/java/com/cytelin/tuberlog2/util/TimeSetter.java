/*
 * Background thread that sends the phone's current date and time over the Bluetooth connection as
 * two carriage-return-terminated commands, when a connection exists.
 */
package com.cytelin.tuberlog2.util;

import android.content.Context;

import com.cytelin.tuberlog2.R;
import com.cytelin.tuberlog2.bluetooth.BluetoothConnector;

import java.text.SimpleDateFormat;

public class TimeSetter extends Thread {

	private Context mContext;
	private BluetoothConnector mConnect;
	
	public TimeSetter(BluetoothConnector connection, Context context)
	{
		mContext = context;
		mConnect = connection;
	}
	
	
	private String getDateTime()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		
		// Yields req_date, a space, dd.MM.yy and a carriage return, then req_time, a space,
		// HH:mm:ss and a carriage return, in the default time zone.
		StringBuilder szBuff = new StringBuilder(mContext.getString(R.string.req_date));
		szBuff.append(' ').append(dateFormat.format(System.currentTimeMillis())).append('\r');
		szBuff.append(mContext.getString(R.string.req_time));
		szBuff.append(' ').append(timeFormat.format(System.currentTimeMillis())).append('\r');
		return szBuff.toString();
	}

	@Override
	public void run()
	{
		// Nothing is sent when there is no connector or the static connection check fails.
		if (mConnect != null && BluetoothConnector.isConnected())
			mConnect.write(getDateTime().getBytes());
	}
}
