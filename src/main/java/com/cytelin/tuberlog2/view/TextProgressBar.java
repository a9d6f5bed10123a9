/*
 * ProgressBar that paints a string centred over the bar after the bar itself is drawn. setText
 * stores the string and invalidates, and onDraw measures it each time to centre it; drawing and
 * setText are synchronized on the view.
 */
package com.cytelin.tuberlog2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
	
	private String text = " ";
	private Paint textPaint;
	private Rect bounds = new Rect();
	
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
	}
	
	public TextProgressBar(Context context){
		this(context,null);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        
        // bounds are relative to the baseline origin: width 200 and bounds 0 to 40 give centerX 20
        // and x 80; height 30 and bounds -12 to 0 give centerY -6 and y 21.
        final int x = getWidth() / 2 - bounds.centerX();
        final int y = getHeight() / 2 - bounds.centerY();
        
        textPaint.setAntiAlias(true);
        
        canvas.drawText(text, x, y, textPaint);
    }
    
    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
        invalidate();
    }
    
    public void setTextColor(int color) {
        textPaint.setColor(color);
        drawableStateChanged();
    }
    
}
