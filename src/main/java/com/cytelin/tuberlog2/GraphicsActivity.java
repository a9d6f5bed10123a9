package com.cytelin.tuberlog2;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.cytelin.tuberlog2.diagramm.BarChartIntent;
import com.cytelin.tuberlog2.diagramm.IChart;
import com.cytelin.tuberlog2.diagramm.LineChartIntent;

public class GraphicsActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graphics);
        createTabs();
    }

    /**
     * Builds the chart intents on worker threads, one after the other, and blocks onCreate until
     * both have finished before adding the tabs. The bar chart's title is the measurement id that
     * the line chart sets, so it starts once the line chart has finished.
     */
    private void createTabs() {
        final IChart[] charts = new IChart[] { 
                new LineChartIntent(), 
                new BarChartIntent() };

        final Intent[] intents = new Intent[charts.length];
        Thread[] threads = new Thread[charts.length];

        for (int x = 0; x < charts.length; x++) {
            final int y = x;
            threads[x] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each thread writes only its own slot, so no two threads share an index.
                    intents[y] = charts[y].execute(GraphicsActivity.this);
                }
            });
            threads[x].start();
            // stop the current thread till the thread completes its task
            try {
                // join makes each thread's write to intents visible here. An interrupted wait is
                // ignored and the loop moves on to the next thread.
                threads[x].join();
            } catch (InterruptedException e) {
            }
        }
        
        final Resources res = getResources();
        final TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        // Tab order follows the charts array: index 0 is the line chart, index 1 the bar chart.
        spec = tabHost.newTabSpec("graph").setIndicator("", res
                .getDrawable(R.drawable.line_chart_tab)).setContent(
                intents[0]);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("chart").setIndicator("", res
                .getDrawable(R.drawable.bar_chart_tab)).setContent(
                intents[1]);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
    }
}
