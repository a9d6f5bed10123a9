/*
 * Reads incoming text messages. If a message holds the online-output marker, its last numeric
 * field is sent to the DataReceiver. If it holds the stop marker, STOP_MEASURE_OK is posted
 * through the inherited handler.
 */
package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.os.Handler;

import com.cytelin.tuberlog2.R;

public class ParserOnline extends Parser {

	private static final String TAG = "online parser";
	private DataReceiver mReceiver;
	public static final int STOP_MEASURE_OK = 0;

	public ParserOnline(Context context, RingBufferString buffer,
			DataReceiver receiver, Handler h) {
		super();
		this.mReceiver = receiver;
	}

	private float parseOnlineMessage(String msg) {
		// Takes the field before the final ';'. For "A;B;3.5;" this gives "A;B;3.5" and then 3.5.
		// A message with no ';' throws a StringIndexOutOfBoundsException, and a non-number throws
		// a NumberFormatException.
		String subString = msg.substring(0, msg.lastIndexOf(';'));
		return Float.parseFloat(subString.substring(subString
				.lastIndexOf(';') + 1));
	}

	private void parseStopMessage(String msg) {
		_mHandler.obtainMessage(ParserOnline.STOP_MEASURE_OK).sendToTarget();
	}

	@Override
	protected void parseString(String msg){
		// Checks are independent, so one message matching several markers triggers each handler.
		if (msg.contains(_mContext.getString(R.string.resp_online_out))) {
			mReceiver.receiveData(parseOnlineMessage(msg));
		}

		if (msg.contains(_mContext.getString(R.string.resp_measure_stop))) {
			parseStopMessage(msg);
		}
		
		if(msg.contains(_mContext.getString(R.string.resp_test_out))){
			parseTestOutput(msg);
		}
	}

	private void parseTestOutput(String msg) {
	}

}
