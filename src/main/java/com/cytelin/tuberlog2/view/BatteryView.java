/*
 * Custom view that shows a battery percentage as black text under a line drawn along its top edge.
 * setValue and clear replace the string and invalidate, and onDraw paints whatever string is
 * current; onMeasure asks for 150 by 35 pixels plus padding unless the parent fixes or caps the
 * size.
 */
package com.cytelin.tuberlog2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class BatteryView extends View{
	
	/**
	 * Shown as is until the first setValue or clear, without a percent sign.
	 */
	private String batteryLevel = "0.0";
	
	private Paint mPaint = new Paint();
	private int myHeight = 35;
	private int myWidth = 150;
	
	
	public BatteryView(Context context){
		this(context, null);
	}
	
	public BatteryView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void clear(){
		batteryLevel = "";
		this.invalidate();
	}
	
	private int measureHeight(int measureSpec) {
		int result = 0;

		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);


		// EXACTLY takes the parent's size, AT_MOST the smaller of desired and allowed, UNSPECIFIED
		// the desired 35 plus top and bottom padding.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		else if (specMode == MeasureSpec.AT_MOST) {
			result = myHeight+getPaddingTop()+getPaddingBottom();
			result = Math.min(result, specSize);
		} else {
			result = myHeight+getPaddingTop()+getPaddingBottom();
		}
		return result;		
	}
	
	private int measureWidth(int measureSpec) {
		int result = 0;

		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);


		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}
		else if (specMode == MeasureSpec.AT_MOST) {
			result = myWidth + getPaddingLeft() + getPaddingRight();
			result = Math.min(result, specSize);
		} else { 
			result = myWidth + getPaddingLeft() + getPaddingRight();
		}
		return result;		
	}
	
	@Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

       	// The canvas is the view's own: its top left corner is 0, 0.
       	int leftX = getPaddingLeft();
       	int rightX = getWidth();
       	canvas.drawLine(leftX, 0, rightX, 0, mPaint);
       	// ascent() is negative, so the baseline sits below paddingTop by the text's ascent and the
       	// glyph tops line up with the padding.
       	canvas.drawText(batteryLevel, getPaddingLeft(), getPaddingTop()-mPaint.ascent(), 
       			mPaint);

    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
       setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));       
       mPaint.setColor(0xFF000000);
    }

	public void setValue(float level) {
		DecimalFormat df = new DecimalFormat("00.00");
		// Pattern 00.00 pads to two integer digits: 7.5 gives 07.50%, 100 gives 100.00%; the
		// decimal separator follows the default locale.
		batteryLevel = df.format(level);
		batteryLevel += "%";
		this.invalidate();
	}
}
