/*
 * RelativeLayout that paints a translucent grey rounded rectangle over its whole area before its
 * children, so they appear on a see-through panel.
 */
package com.cytelin.tuberlog2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TransparentPanel extends RelativeLayout {
	
	private Paint innerPaint;
	
	public TransparentPanel(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		init();
	}
	
	public TransparentPanel(Context context) {
		super(context);
		
		init();
	}
	
	private void init() {
        innerPaint = new Paint();
        
	    // Alpha 140 of 255 lets what lies behind show through.
	    innerPaint.setARGB(140, 75, 75, 75);	   
        innerPaint.setAntiAlias(true);
       
	}
		
	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 5.0f, 5.0f, innerPaint);
		// Called after the rectangle so the children are drawn on top of it.
		super.dispatchDraw(canvas);	
	}
}
