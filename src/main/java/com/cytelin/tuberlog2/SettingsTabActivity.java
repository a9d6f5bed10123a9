/*
 * Hosts two settings screens as tabs, each running its own activity: the online options first and
 * the graph border preferences from AppPreferences second, with the online tab opened at start.
 */
package com.cytelin.tuberlog2;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class SettingsTabActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_activity_settings);
        createTabs();
    }

    private void createTabs() {
        final Resources res = getResources();
        final TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;

        Intent onlineAct = new Intent(this, OnlineSettingsActivity.class);
        // The null icon leaves only the text label on the tab; the tag string names the tab within
        // this host.
        spec = tabHost.newTabSpec("online").setIndicator(res.getString(R.string.online_opt_menu_label),
                null).setContent(onlineAct);
        tabHost.addTab(spec);
        
        Intent graphAct = new Intent(this, AppPreferences.class);
        spec = tabHost.newTabSpec("graph").setIndicator(res.getString(R.string.graph_opt_menu_label),
                null).setContent(graphAct);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
    }
}
