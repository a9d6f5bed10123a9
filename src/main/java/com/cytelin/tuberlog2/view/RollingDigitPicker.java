/*
 * Vertical number picker: an up arrow, a two-character numeric EditText and a down arrow. The
 * EditText is the only store of the current value; each button reads it, steps it between
 * minimumValue and maximumValue with wrap-around, and writes it back through updateDigitValue,
 * while the IME Done action caps typed values at the maximum. setValueRange must be called before
 * use, since both bounds otherwise stay 0 and every step shows 00.
 */
package com.cytelin.tuberlog2.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytelin.tuberlog2.R;

public class RollingDigitPicker extends LinearLayout {
	
	private EditText digitDisplay;
	private ImageButton incrementButton, decrementButton;
	private int minimumValue, maximumValue;
	private Animation flashButtonAnimation;
	
	public RollingDigitPicker(Context context) {
		super(context);
		
		LinearLayout.LayoutParams paramsForThis = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(paramsForThis);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Both must run before the addView calls below, which add the views that initializeViews
		// creates.
		createFlashButtonAnimation();
		initializeViews(context);
		
		this.addView(incrementButton);
		this.addView(digitDisplay);
		this.addView(decrementButton);
		
	}
	
	private void createFlashButtonAnimation() {
		// Fades from fully visible to invisible in 100 ms, then plays once in reverse, 200 ms in
		// all.
		flashButtonAnimation = new AlphaAnimation(1.0f, 0.0f);
		flashButtonAnimation.setDuration(100);
		flashButtonAnimation.setInterpolator(new LinearInterpolator());
		flashButtonAnimation.setRepeatCount(1);
		flashButtonAnimation.setRepeatMode(Animation.REVERSE);
	}
	
	public int getValue() {
		// Empty text makes parseInt throw NumberFormatException.
		return Integer.parseInt(digitDisplay.getText().toString());
	}
	
	private void initializeViews(Context context) {
		LinearLayout.LayoutParams paramsForChildren = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT);

		incrementButton = new ImageButton(context);
		incrementButton.setLayoutParams(paramsForChildren);
		incrementButton.setImageResource(R.drawable.arrow_up_float);
		incrementButton.setOnTouchListener(new ChangeButtonTint());
		// Colour 0 is fully transparent, leaving only the arrow image visible.
		incrementButton.setBackgroundColor(0);
		incrementButton.setClickable(true);
		
		incrementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int value = minimumValue;
				CharSequence digits = digitDisplay.getText();
				
				// Empty text counts as the minimum, so the first press shows minimum + 1.
				if (digits.length() > 0) {
					value = Integer.valueOf(digits.toString());
				}
				
				// With range 0 to 59: 58 becomes 59, and 59 or anything typed above it wraps to
				// 00.
				if (value < maximumValue) {
					value++;
				} else {
					value = minimumValue;
				}
				updateDigitValue(value);
			}
		});

		digitDisplay = new EditText(context);
		digitDisplay.setGravity(Gravity.CENTER);
		digitDisplay.setLayoutParams(paramsForChildren);
		digitDisplay.setTextSize(18);
		digitDisplay.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Two digits, so what is typed always fits in an int.
		digitDisplay.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
		digitDisplay.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					int value = minimumValue;
					CharSequence digits = digitDisplay.getText();

					
					if (digits.length() >0) {
						value = Integer.valueOf(digits.toString());
					}
					// Values above the maximum are capped (75 becomes 59 for minutes); values
					// below the minimum are kept; empty text becomes the minimum.
					value = (value > maximumValue) ? maximumValue : value;
					updateDigitValue(value);
				}
				// Returning false lets the editor's default handling of the action still run.
				return false;
			}
		});
		
		decrementButton = new ImageButton(context);
		decrementButton.setLayoutParams(paramsForChildren);
		decrementButton.setImageResource(R.drawable.arrow_down_float);
		decrementButton.setBackgroundColor(0);
		decrementButton.setClickable(true);
		decrementButton.setOnTouchListener(new ChangeButtonTint());
		
		decrementButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int value = minimumValue;
				CharSequence digits = digitDisplay.getText();
				
				if (digits.length() > 0) {
					value = Integer.valueOf(digits.toString());
				}

				// With range 0 to 59: 01 becomes 00, and 00 wraps to 59.
				if (value > minimumValue) {
					value--;
				} else {
					value = maximumValue;
				}
				updateDigitValue(value);
			}
		});
	}
	
	public void setInitValue(int value) {
		updateDigitValue(value);
	}
	
	public void setValueRange(int minimum, int maximum) {
		minimumValue = minimum;
		maximumValue = maximum;
		// Resets the display to the new minimum.
		updateDigitValue(minimumValue);
	}
	
	public void updateDigitValue(int value) {
		// %02d pads to two digits: 5 shows as 05.
		digitDisplay.setText(String.format("%02d", value));
		digitDisplay.postInvalidate();
	}
	
	private class ChangeButtonTint implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageButton buttonToChange = (ImageButton) v;
			// Down tints the arrow with the orange colour; up sets a fully transparent filter so
			// the plain image shows again.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonToChange.setColorFilter(ColorCollection.orangeWithAlpha);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonToChange.setColorFilter(Color.argb(0, 155, 155, 155));
			}
			// Returning false leaves the event to the button, so its click listener still fires.
			return false;
		}
		
	}
}
