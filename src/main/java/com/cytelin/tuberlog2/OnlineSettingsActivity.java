/*
 * Lets the user set a yellow and a red value and three on/off switches for online mode, all kept
 * in the default shared preferences. A stored flag under the global_not_init key decides whether
 * the views are filled from saved values on start. Pressing store, or leaving the screen while the
 * flag is unset, writes all five values, sets the flag and closes the activity.
 */
package com.cytelin.tuberlog2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class OnlineSettingsActivity extends Activity {

    private CheckBox mChannel1;
    private CheckBox mChannel2;
    private CheckBox mAcoustic;
    private EditText mYellowVal;
    private EditText mRedVal;

    private SharedPreferences mPref;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.online_settings_layout);

        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The default of false means first start: the views are only looked up and keep their
        // layout defaults.
        boolean settingsStored = mPref.getBoolean(getString(R.string.global_not_init), false);

        if(settingsStored) {
            loadFromPreferences();
        } else {
            loadViews();
        }

        // The button is wired after either load path, so every field it saves is already assigned.
        Button storeButton = findViewById(R.id.online_set_store_button);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeSettings();
            }
        });
    }

    /**
     * Both start paths must assign all five fields, since storeSettings reads every one of them.
     */
    private void loadViews() {
        mYellowVal = findViewById(R.id.online_set_yellow_value);
        mRedVal = findViewById(R.id.online_set_red_value);
        mChannel1 = findViewById(R.id.online_check_channel1);
        mChannel2 = findViewById(R.id.online_check_channel2);
        mAcoustic = findViewById(R.id.online_check_acoustic);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves on exit only while the flag is unset, so the layout defaults get written once even
        // if store was never pressed.
        if(!mPref.getBoolean(getString(R.string.global_not_init), false)) {
            storeSettings();
        }
    }

    private void loadFromPreferences() {

        String tmp = mPref.getString(getResources().getString(R.string.online_yellow_val_key), "");
        mYellowVal = findViewById(R.id.online_set_yellow_value);
        if(tmp != "") mYellowVal.setText(tmp);

        tmp = mPref.getString(getResources().getString(R.string.online_red_val_key), "");
        mRedVal = findViewById(R.id.online_set_red_value);
        if(tmp != "") mRedVal.setText(tmp);

        // An absent boolean key leaves its box unchecked.
        boolean tmpBool = mPref.getBoolean(getResources().getString(R.string.online_ch1_key), false);
        mChannel1 = findViewById(R.id.online_check_channel1);
        mChannel1.setChecked(tmpBool);

        tmpBool = mPref.getBoolean(getResources().getString(R.string.online_ch2_key), false);
        mChannel2 = findViewById(R.id.online_check_channel2);
        mChannel2.setChecked(tmpBool);

        tmpBool = mPref.getBoolean(getResources().getString(R.string.online_acoustic_key), false);
        mAcoustic = findViewById(R.id.online_check_acoustic);
        mAcoustic.setChecked(tmpBool);
    }

    /**
     * Both thresholds are stored as the raw field text, unparsed.
     */
    private void storeSettings() {
        SharedPreferences.Editor ed = mPref.edit();

        ed.putString(getResources().getString(R.string.online_yellow_val_key), mYellowVal.getText().toString());
        ed.putString(getResources().getString(R.string.online_red_val_key), mRedVal.getText().toString());
        ed.putBoolean(getResources().getString(R.string.online_ch1_key), mChannel1.isChecked());
        ed.putBoolean(getResources().getString(R.string.online_ch2_key), mChannel2.isChecked());
        ed.putBoolean(getResources().getString(R.string.online_acoustic_key), mAcoustic.isChecked());
        // From now on the screen shows the stored values and leaving it keeps them.
        ed.putBoolean(getString(R.string.global_not_init), true);

        // commit writes synchronously before finish closes the screen, so a following read sees
        // the new values.
        ed.commit();
        finish();
    }
}
