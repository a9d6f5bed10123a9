/*
 * Horizontal row of two RollingDigitPicker columns, hours then minutes, separated by a colon
 * label. Callers read the chosen values through getHour and getMinute and can preset the hour with
 * setHour.
 */
package com.cytelin.tuberlog2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DigitalStyleTimePicker extends LinearLayout {

	private RollingDigitPicker hourPicker, minutePicker, secondPicker;
	
	public DigitalStyleTimePicker(Context context) {
		this(context, null);
	}
	
	public DigitalStyleTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// One LayoutParams instance is shared by all three children.
		LinearLayout.LayoutParams paramsForChildren = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		
		hourPicker = new RollingDigitPicker(context);
		// setValueRange also resets the display to the minimum, so both pickers start at 00.
		hourPicker.setValueRange(0, 15);
		hourPicker.setLayoutParams(paramsForChildren);

		TextView viewDelimiter1 = new TextView(context);
		viewDelimiter1.setText(":");
		viewDelimiter1.setLayoutParams(paramsForChildren);

		minutePicker = new RollingDigitPicker(context);
		minutePicker.setValueRange(0, 59);
		minutePicker.setLayoutParams(paramsForChildren);
		
		this.addView(hourPicker);
		this.addView(viewDelimiter1);
		this.addView(minutePicker);

	}

	public RollingDigitPicker getHour() {
		return hourPicker;
	}
	
	public RollingDigitPicker getMinute() {
		return minutePicker;
	}
	
	/**
	 * No range check here: the value is formatted and shown even outside 0 to 15.
	 */
	public void setHour(int i) {
		hourPicker.updateDigitValue(i);
	}

}
