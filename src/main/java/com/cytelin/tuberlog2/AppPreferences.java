package com.cytelin.tuberlog2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.cytelin.tuberlog2.util.LoadClass;

/**
 * Preference screen that shows each edited value as its title and, when a value changes, checks
 * the load-class borders against their neighbours.
 */
public class AppPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "GraphSettings";
    private static final boolean D = false;

    private SharedPreferences sp;

    private LoadClass[] getActiveLoadClass() {
        return LoadClass.getBounds(this, LoadClass.getLoadClasses(this));
    }

    /**
     * Returns the lower bound of the active load class whose right key equals the given key, or 0
     * when none matches.
     */
    private int getLeftBorderValue(String rightBorderKey) {
        LoadClass[] lc = getActiveLoadClass();

        for(int i = 0; i < lc.length; i ++) {
            if(lc[i].getRightKey().equals(rightBorderKey)) {
                return lc[i].getLowerBound();
            }
        }

        return 0; //Error
    }

    /**
     * Returns the upper bound of the class before the one whose left key matches. -1 means skip
     * the check, both for keys containing "1" and when no earlier class is found.
     */
    private int getPreviousRightBorderValue(String leftBorderKey) {
        //Activate condition for low load class - no checking necessary
        if(leftBorderKey.contains("1")) {
            return -1;
        } else {
            LoadClass[] lc = getActiveLoadClass();

            for(int i = 0; i < lc.length; i ++) {
                if(lc[i].getLeftKey().equals(leftBorderKey)) {
                    if(i != 0) {
                        return lc[i - 1].getUpperBound();
                    }
                }
            }

            return -1; //Error
        }
    }

    private void initSummary(Preference p) {

        if (p instanceof EditTextPreference) {
            // Show the current value as the title
            p.setTitle(((EditTextPreference) p).getText());
            // Only whole numbers are stored, since every border is read with Integer.parseInt; any
            // other text is refused and the stored value stays.
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        Integer.parseInt(newValue.toString());
                        return true;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * True only when the text after the last underscore is "left"; a key with no underscore is
     * compared as a whole.
     */
    private boolean isLeftBorder(String key) {
        boolean isLeft = false;
        String tmp = key.substring(key.lastIndexOf('_') + 1);
        if(tmp.equals("left")) {
            isLeft = true;
        }
        return isLeft;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set Background to dark text mode, before any view is inflated
        setTheme(R.style.Theme_DarkText);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        //TODO workaround for ListView-Color
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);
        getListView().setBackgroundColor(Color.rgb(255, 255, 255));

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        int count = getPreferenceScreen().getPreferenceCount();

        // Only top-level preferences get their title set here.
        for (int i = 0; i < count; i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            initSummary(p);
        }

        // Set up a listener whenever a key changes
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregisters the listener added in onCreate; both use the same sp field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove the key change listener
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference) {
            // The change listener set in initSummary lets only numbers be stored.
            int value = Integer.parseInt(sp.getString(key, ""));
            EditTextPreference editPref = (EditTextPreference) pref;

            if(isLeftBorder(key)) {
                //Look for errors
                int prevValue = getPreviousRightBorderValue(key);
                // On a mismatch the title shows the warning plus the expected value instead of the
                // entered text.
                if(prevValue != -1) {
                    //Check if value matches the previous right border
                    if(prevValue != value) {
                        pref.setTitle(getResources().getString(R.string.settings_warning)+" "+prevValue);
                        return;
                    }
                }

            } else {
                //Look for errors
                int lowerBound = getLeftBorderValue(key);
                //Check if new right value is not above the left value
                if(value <= lowerBound) {
                    // The right border must be strictly above the lower bound, e.g. a lower bound
                    // of 10 rejects 10 and accepts 11.
                    pref.setTitle(getResources().getString(R.string.settings_warning)+" "+lowerBound);
                    return;
                }
            }
            // Reached only when the check passes, so the title goes back to the stored text.
            pref.setTitle(editPref.getText());
        }
    }
}
