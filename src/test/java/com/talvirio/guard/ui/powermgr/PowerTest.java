/*
 * Exercises the power pages: the home, the mode list and its apply buttons, a mode's detail view,
 * the custom mode editor with its input checks, and PowerManager.setAll writing system settings.
 * setUp clears the SettingManager singleton and seeds brightness mode and airplane mode in
 * Settings.System, so reads see what the app wrote and not leftovers. Pages are reached as the app
 * opens them: a click, then the started intent is taken from the shadow and built into the next
 * activity. redraw() moves the main looper clock forward one second, so posted and delayed work
 * such as long-press checks runs.
 */
package com.talvirio.guard.ui.powermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.util.powermgr.PowerManager;
import com.talvirio.guard.util.setting.SettingManager;

/** Power home, modes (apply, detail), custom modes, and the rules a custom mode must follow. */
public class PowerTest extends HostTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
		// the phone's screen brightness and timeout come from the host
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	static void redraw() {
		// Moving the clock forward, rather than only running due tasks, also fires delayed
		// callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	int system(String name) throws Exception {
		// Throws SettingNotFoundException for a name never written, so a check passes only after
		// something stored the value.
		return Settings.System.getInt(app.getContentResolver(), name);
	}

	/** The modes page with the switch saved on, as opened from the power home. */
	PowerModeActivity openModes() {
		SettingManager.getInstance(app).saveSettingFromName("4", true);
		Activity home = Robolectric.setupActivity(PowerMainActivity.class);
		home.findViewById(R.id.savemodelineaer).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		// Building from the started intent keeps any extras the home put in it.
		return Robolectric.buildActivity(PowerModeActivity.class, next).setup().get();
	}

	@Test
	public void aChosenModeIsAppliedOnceAndItsDetailShown() throws Exception {
		PowerModeActivity page = openModes();
		ListView list = (ListView) page.findViewById(R.id.listview1);
		// Four built-in modes, before any custom one is added.
		assertEquals(4, list.getAdapter().getCount());
		// getChildAt needs the list laid out, which setup() has done.
		list.getChildAt(1).findViewById(R.id.button).performClick();
		redraw();

		// The mode's 40% brightness is written on the 0–255 scale with integer division: 40 * 255
		// = 10200, and 10200 / 100 = 102.
		assertEquals(40 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(30000, system(Settings.System.SCREEN_OFF_TIMEOUT));
		assertTrue(((TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE)).isDataEnabled());
		// Applying a mode also opens its detail page.
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(PowerDetailActivity.class.getName(), detail.getComponent().getClassName());
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		redraw();
		// Laying the list out again must not apply the mode a second time, so nothing else is
		// started.
		assertNull(shadowOf(page).getNextStartedActivity());

		Activity shown = Robolectric.buildActivity(PowerDetailActivity.class, detail).setup().get();
		assertEquals("Power saving", ((TextView) shown.findViewById(R.id.tvPPTitle)).getText());
		ListView rows = (ListView) shown.findViewById(R.id.lvpp);
		TextView wifi = (TextView) rows.getChildAt(0).findViewById(R.id.textstatus);
		assertEquals("Off", wifi.getText());
		// A radio that is off shows "Off" in red; row 5 repeats the 40% brightness as text.
		assertEquals(app.getResources().getColor(R.color.red), wifi.getCurrentTextColor());
		assertEquals("40%", ((TextView) rows.getChildAt(5).findViewById(R.id.textstatus)).getText());
	}

	@Test
	public void aCustomModeIsAddedEditedAndDeleted() {
		PowerModeActivity page = openModes();
		page.findViewById(R.id.addcustom).performClick();
		PowerCustomActivity add = Robolectric.buildActivity(PowerCustomActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		fill(add, "Night", "20", "60");
		add.findViewById(R.id.savebutton).performClick();
		// -1 is Activity.RESULT_OK; receiveResult then hands the result to the modes page, which
		// does not receive it otherwise.
		assertEquals(-1, shadowOf(add).getResultCode());
		shadowOf(page).receiveResult(new Intent(page, PowerCustomActivity.class), -1, null);
		ListView list = (ListView) page.findViewById(R.id.listview1);
		redraw();
		// The new mode goes first, making five rows.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Night", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText());

		// A short tap on a custom row opens the editor filled with that mode.
		list.getChildAt(0).findViewById(R.id.layout).performClick();
		PowerCustomActivity edit = Robolectric.buildActivity(PowerCustomActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		assertEquals("Night", ((EditText) edit.findViewById(R.id.nametext)).getText().toString());
		fill(edit, "Night", "30", "60");
		edit.findViewById(R.id.savebutton).performClick();
		// An edit ends with -2, unlike the add's -1; the page keeps five rows and takes the new
		// brightness.
		assertEquals(-2, shadowOf(edit).getResultCode());
		shadowOf(page).receiveResult(new Intent(page, PowerCustomActivity.class), -2, null);
		redraw();
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("30", page.customList.get(0).light);

		// a long press offers the delete and does not also open the editor
		View row = list.getChildAt(0).findViewById(R.id.layout);
		// DOWN at time 0, a one-second redraw so the long press fires, then UP at 1000 ms; the
		// long press must take the whole gesture, so no editor starts.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		redraw();
		row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		redraw();
		assertNull(shadowOf(page).getNextStartedActivity());
		// Confirming the dialog removes the mode from both the adapter and checkAllList().
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(4, page.checkAllList().size());
	}

	static void fill(Activity custom, String name, String light, String time) {
		((EditText) custom.findViewById(R.id.nametext)).setText(name);
		((EditText) custom.findViewById(R.id.lighttext)).setText(light);
		((EditText) custom.findViewById(R.id.timetext)).setText(time);
	}

	@Test
	public void aCustomModeRefusesLongNamesLeadingZerosAndOutOfRangeValues() {
		PowerCustomActivity custom = Robolectric.setupActivity(PowerCustomActivity.class);
		// Each case holds a name, a brightness, a timeout in seconds and the toast expected;
		// "Longnames" has nine letters, and 99999999999 is past Integer.MAX_VALUE (2147483647),
		// which reads as a missing timeout rather than one too large.
		String[][] cases = {
				{ "Longnames", "20", "60", "The name can have at most 8 characters" },
				{ "Eco", "05", "60", "A number cannot start with 0" },
				{ "Eco", "101", "60", "The brightness can be at most 100" },
				{ "Eco", "20", "10", "The screen timeout must be at least 15 seconds" },
				{ "Eco", "20", "601", "The screen timeout can be at most 600 seconds" },
				{ "Eco", "-", "60", "Enter the brightness" },
				{ "Eco", "20", "99999999999", "Enter the screen timeout" } };
		for (String[] c : cases) {
			fill(custom, c[0], c[1], c[2]);
			custom.findViewById(R.id.savebutton).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the failed saves finishes the page.
		assertTrue(!custom.isFinishing());
		// the list laid out again leaves a new mode new
		ListView list = (ListView) custom.findViewById(R.id.listview);
		((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		redraw();
		assertEquals("Eco", ((EditText) custom.findViewById(R.id.nametext)).getText().toString());
		fill(custom, "Eco", "20", "60");
		custom.findViewById(R.id.savebutton).performClick();
		// Once the values pass, the page saves with -1, the add result, not -2.
		assertEquals(-1, shadowOf(custom).getResultCode());
	}

	@Test
	public void theBatteryRowWithoutTheSettingsPageStaysOpen() {
		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
		// battery row must catch that and keep the page open.
		shadowOf(app).checkActivities(true);
		Activity home = Robolectric.setupActivity(PowerMainActivity.class);
		home.findViewById(R.id.batterylinear).performClick();
		assertTrue(!home.isFinishing());
	}

	@Test
	public void withEveryRadioOffTheModeTurnsAirplaneOnAndStillSetsTheScreen() throws Exception {
		PowerManager power = new PowerManager(Robolectric.setupActivity(Activity.class));
		// the phone's own settings given back keep its timeout
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		// Applying the unchanged current setting writes back the 60000 ms timeout it read.
		power.setAll(power.getSetting());
		assertEquals(60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
		PowerManager.Setting setting = power.getSetting();
		// With every radio off, the mode switches airplane mode on.
		setting.enableWifi = setting.enableBluetooth = setting.enableMobileData = false;
		setting.enableGPS = setting.enable3G = false;
		setting.brightness = 5;
		// 15 s, the least the custom editor accepts, is stored as 15000 ms; brightness 5 is
		// expected to be stored as SCREEN_BRIGHTNESS_MIN.
		setting.screenofftime = 15;
		assertTrue(power.setAll(setting));
		assertEquals(1, system(Settings.System.AIRPLANE_MODE_ON));
		assertEquals(PowerManager.SCREEN_BRIGHTNESS_MIN, system(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(15000, system(Settings.System.SCREEN_OFF_TIMEOUT));
	}
}
