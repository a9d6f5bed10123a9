/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws a chart plainly: its title, then lines over time, bars or pie slices in the colours of
 * their series renderers.
 */
public class GraphicalView extends View {

	private final String mKind;
	private final Serializable mDataset;
	private final DefaultRenderer mRenderer;
	private final String mTitle;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, String kind, Serializable dataset,
			DefaultRenderer renderer, String title) {
		super(context);
		mKind = kind;
		mDataset = dataset;
		mRenderer = renderer;
		mTitle = title;
	}

	public Serializable getDataset() {
		return mDataset;
	}

	public DefaultRenderer getRenderer() {
		return mRenderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mRenderer.isApplyBackgroundColor() ? mRenderer.getBackgroundColor()
				: Color.BLACK);
		int[] margins = mRenderer.getMargins();
		RectF area = new RectF(margins[1], margins[0] + 2 * mRenderer.getChartTitleTextSize(),
				getWidth() - margins[3], getHeight() - margins[2] - 2 * mRenderer.getLabelsTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mRenderer.getChartTitleTextSize());
		mPaint.setColor(mRenderer.getLabelsColor());
		if (mRenderer.getChartTitle() != null) {
			canvas.drawText(mRenderer.getChartTitle(), getWidth() / 2f, area.top / 2, mPaint);
		}
		if (ChartFactory.PIE.equals(mKind)) {
			drawPie(canvas, area, (CategorySeries) mDataset);
		} else {
			drawXY(canvas, area, (XYMultipleSeriesDataset) mDataset);
		}
	}

	private int colorOf(int index) {
		return mRenderer.getSeriesRendererAt(index % mRenderer.getSeriesRendererCount()).getColor();
	}

	private void drawPie(Canvas canvas, RectF area, CategorySeries series) {
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			total += series.getValue(i);
		}
		float radius = Math.min(area.width(), area.height()) / 2;
		RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius,
				area.centerX() + radius, area.centerY() + radius);
		float start = 0;
		for (int i = 0; i < series.getItemCount() && total > 0; i++) {
			float sweep = (float) (360 * series.getValue(i) / total);
			mPaint.setColor(colorOf(i));
			canvas.drawArc(oval, start, sweep, true, mPaint);
			start += sweep;
		}
	}

	private void drawXY(Canvas canvas, RectF area, XYMultipleSeriesDataset dataset) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		// The ranges come only from the data, with the y range always reaching down to zero at
		// least. The axis minimum and maximum set on XYMultipleSeriesRenderer are stored but never
		// read here, unlike AChartEngine, which draws by them.
		double minY = 0, maxY = -Double.MAX_VALUE;
		int bars = 0;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
				bars++;
			}
		}
		if (bars == 0) {
			return;
		}
		double spanX = maxX > minX ? maxX - minX : 1;
		double spanY = maxY > minY ? maxY - minY : 1;
		mPaint.setColor(mRenderer.getAxesColor());
		canvas.drawLine(area.left, area.bottom, area.right, area.bottom, mPaint);
		canvas.drawLine(area.left, area.top, area.left, area.bottom, mPaint);
		float barWidth = area.width() / (2 * bars + 1);
		int bar = 0;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			mPaint.setColor(colorOf(s));
			float lastX = 0, lastY = 0;
			for (int i = 0; i < series.getItemCount(); i++) {
				float y = (float) (area.bottom - (series.getY(i) - minY) / spanY * area.height());
				if (ChartFactory.BAR.equals(mKind)) {
					// Bars stand side by side in the order of their points, one bar width apart,
					// and their x values are unused, unlike AChartEngine, which places each bar at
					// its x.
					float left = area.left + barWidth * (2 * bar++ + 1);
					canvas.drawRect(left, y, left + barWidth, area.bottom, mPaint);
					continue;
				}
				float x = (float) (area.left + (series.getX(i) - minX) / spanX * area.width());
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				canvas.drawCircle(x, y, 2, mPaint);
				lastX = x;
				lastY = y;
			}
		}
		if (ChartFactory.TIME.equals(mKind)) {
			SimpleDateFormat format = new SimpleDateFormat(mTitle);
			mPaint.setTextSize(mRenderer.getLabelsTextSize());
			mPaint.setColor(mRenderer.getLabelsColor());
			float y = area.bottom + mRenderer.getLabelsTextSize();
			canvas.drawText(format.format(new Date((long) minX)), area.left, y, mPaint);
			canvas.drawText(format.format(new Date((long) maxX)), area.right, y, mPaint);
		}
	}
}
