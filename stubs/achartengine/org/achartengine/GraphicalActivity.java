/*
 * Stand-in for the AChartEngine charting library, which no registry here serves: only the
 * classes and members that TuberLog calls, keeping the data and settings given to them.
 */
package org.achartengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.achartengine.renderer.DefaultRenderer;

/**
 * Shows the chart that a ChartFactory intent carries.
 */
public class GraphicalActivity extends Activity {

	private GraphicalView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String kind = intent.getStringExtra(ChartFactory.KIND);
		String title = intent.getStringExtra(ChartFactory.TITLE);
		if (ChartFactory.PIE.equals(kind)) {
			setTitle(title);
		}
		mView = new GraphicalView(this, kind,
				intent.getSerializableExtra(ChartFactory.DATASET),
				(DefaultRenderer) intent.getSerializableExtra(ChartFactory.RENDERER), title);
		setContentView(mView);
	}

	public GraphicalView getChartView() {
		return mView;
	}
}
