/*
 * Builds the settings tab activity and the main activity under Robolectric and checks them against
 * the default shared preferences: values typed into the online tab are stored with its store
 * button and shown again, load-class border preferences on the second tab get a warning title when
 * they do not join, and the main menu's two items start the two settings screens.
 */
package com.cytelin.tuberlog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.junit.runner.RunWith;

/**
 * Job 10: the settings' two tabs, online values and load classes, and the main menu that opens
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The same preferences file the settings screens write, so the asserts read back what the
	 * screens stored.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private SettingsTabActivity settings() {
		// setup() runs the activity up to resumed, so the tab activities exist when a test reaches
		// into them.
		return Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
	}

	@Test
	public void onlineValuesAreStoredShownAgainAndKept() {
		// The current activity of the local activity manager is the first tab's screen.
		OnlineSettingsActivity online = (OnlineSettingsActivity) settings().getLocalActivityManager().getCurrentActivity();
		((EditText) online.findViewById(R.id.online_set_yellow_value)).setText("150");
		((EditText) online.findViewById(R.id.online_set_red_value)).setText("300");
		((CheckBox) online.findViewById(R.id.online_check_channel2)).setChecked(false);
		((CheckBox) online.findViewById(R.id.online_check_acoustic)).setChecked(true);
		// Storing also finishes the screen, which the next assert checks.
		online.findViewById(R.id.online_set_store_button).performClick();

		assertTrue(online.isFinishing());
		assertEquals("150", prefs.getString(online.getString(R.string.online_yellow_val_key), null));
		assertEquals("300", prefs.getString(online.getString(R.string.online_red_val_key), null));
		// Channel 1 was not touched and is stored as checked, so the box's shown state is written
		// too.
		assertTrue(prefs.getBoolean(online.getString(R.string.online_ch1_key), false));
		assertFalse(prefs.getBoolean(online.getString(R.string.online_ch2_key), true));
		assertTrue(prefs.getBoolean(online.getString(R.string.online_acoustic_key), false));

		// Opened again, the screen shows them; leaving it with Back keeps them.
		ActivityController<SettingsTabActivity> again = Robolectric.buildActivity(SettingsTabActivity.class).setup();
		EditText yellow = again.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.online_set_yellow_value);
		assertEquals("150", yellow.getText().toString());
		// Changed but not stored: destroying the activity must leave the stored 150.
		yellow.setText("999");
		again.pause().stop().destroy();
		assertEquals("150", prefs.getString(online.getString(R.string.online_yellow_val_key), null));
	}

	@Test
	public void loadClassBordersThatDoNotJoinAreFlagged() {
		// The defaults, as MainActivity sets them at its first start.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, true);
		SettingsTabActivity settings = settings();
		settings.getTabHost().setCurrentTab(1);
		AppPreferences graph = (AppPreferences) settings.getLocalActivityManager().getCurrentActivity();
		EditTextPreference left2 = (EditTextPreference) graph.findPreference("load_class2_left");
		EditTextPreference right3 = (EditTextPreference) graph.findPreference("load_class3_right");
		EditTextPreference left1 = (EditTextPreference) graph.findPreference("load_class1_left");
		String warning = graph.getString(R.string.settings_warning);
		// An accepted border shows its value as the title.
		assertEquals("50", left2.getTitle().toString());

		left2.setText("60");
		// A border that does not join its neighbour gets the warning followed by 50 in its title;
		// setting 50 clears it.
		assertEquals(warning + " 50", left2.getTitle().toString());
		left2.setText("50");
		assertEquals("50", left2.getTitle().toString());

		right3.setText("100");
		// 100 is flagged with 100 in the title, while 101 is accepted as it stands.
		assertEquals(warning + " 100", right3.getTitle().toString());
		right3.setText("101");
		assertEquals("101", right3.getTitle().toString());

		// The first class has no left neighbour.
		left1.setText("10");
		assertEquals("10", left1.getTitle().toString());

		// A border saved empty in its dialog is not taken.
		graph.getPreferenceScreen().onItemClick(null, null, 4, 4);
		left2.getEditText().setText("");
		((AlertDialog) left2.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the messages the button click posted, so the dialog's result is handled before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The empty text was refused, so both the stored value and the title stay 50.
		assertEquals("50", prefs.getString("load_class2_left", null));
		assertEquals("50", left2.getTitle().toString());
	}

	@Test
	public void theMainMenuOpensBothSettingsScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow records the intents the activity starts, read by getNextStartedActivity.
		ShadowActivity shadow = Shadow.extract(main);
		// The framework builds the menu when it opens.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		// Items are looked up by the ids 31 and 32 that onCreateOptionsMenu gave them.
		assertEquals(main.getString(R.string.online_opt_menu_label), menu.findItem(31).getTitle().toString());
		main.onOptionsItemSelected(menu.findItem(31));
		assertEquals(OnlineSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.graph_opt_menu_label), menu.findItem(32).getTitle().toString());
		main.onOptionsItemSelected(menu.findItem(32));
		assertEquals(AppPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
