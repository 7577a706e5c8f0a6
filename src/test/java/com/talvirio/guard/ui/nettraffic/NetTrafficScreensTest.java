/*
 * Drives the traffic screens with the helpers in NetTrafficServiceTest, which reset state, start
 * the service and feed downloads in MB. setUp installs a browser app that asks for INTERNET under
 * a fixed uid, so the firewall and per-app lists always have a row with a known owner. Screens are
 * opened as a user would open them, from a menu row or a button, then built from the intent they
 * started. Firewall rules are read back from the iptables file that the stub root device writes.
 */
package com.talvirio.guard.ui.nettraffic;

import static com.talvirio.guard.service.NetTrafficServiceTest.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficServiceTest;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.ShadowCalendarUtil;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

/** The traffic menu: usage screen and plan, warnings, firewall, traffic per app. */
public class NetTrafficScreensTest extends HostTest {
	/**
	 * Fixed uid of the installed browser, used to find its row and the matching REJECT rule.
	 */
	private static final int UID = 10050;
	private Context app;

	@Before
	public void setUp() throws Exception {
		NetTrafficServiceTest.reset();
		app = RuntimeEnvironment.getApplication();
		PackageInfo browser = new PackageInfo();
		browser.packageName = "com.example.browser";
		browser.requestedPermissions = new String[] { Manifest.permission.INTERNET };
		browser.applicationInfo = new ApplicationInfo();
		browser.applicationInfo.packageName = browser.packageName;
		browser.applicationInfo.uid = UID;
		shadowOf(app.getPackageManager()).installPackage(browser);
	}

	private <T extends Activity> T opened(Class<T> cls) {
		// Pops the next started activity, so each call consumes one start and fails if it is for
		// another class.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private <T extends Activity> T fromMenu(int row, Class<T> cls) {
		NetTrafficMainActivity menu = Robolectric.buildActivity(NetTrafficMainActivity.class).setup().get();
		((ListView) menu.findViewById(R.id.nettraffic_main_list)).performItemClick(null, row, row);
		T screen = opened(cls);
		// Lets the screen finish its posted first load before the test reads it.
		idle();
		return screen;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the browser's row of the firewall list. */
	private static void tapBrowser(ListView list) {
		int position = 0;
		// Walks the rows by uid because the list order is not fixed; the browser must be in the
		// list.
		while (((ApplicationInfo) list.getAdapter().getItem(position)).uid != UID)
			position++;
		// A built row view is passed as the clicked view rather than null.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	@Config(shadows = ShadowCalendarUtil.class, instrumentedPackages = "com.talvirio.guard.util.CalendarUtil")
	public void usageScreenShowsThePeriodAndSavesThePlan() {
		NetTrafficUtil.setMonthTotal(app, 100 * MB);
		// Day 14 and then day 15 of the same month: 30M are used before the tick and 10M after it.
		ShadowCalendarUtil.setToday(2027, 3, 14);
		NetTrafficServiceTest.startService();
		NetTrafficServiceTest.download(30 * MB);
		ShadowCalendarUtil.setToday(2027, 3, 15);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		NetTrafficServiceTest.download(10 * MB);
		NetTraffic screen = fromMenu(0, NetTraffic.class);
		// 30M + 10M = 40M used, so with a 100M plan 60M remain.
		assertEquals("40M", text(screen, R.id.nettraffic_month_used_mobile));
		assertEquals("60M", text(screen, R.id.nettraffic_month_remained_mobile));
		assertEquals(app.getString(R.string.traffic_normal), text(screen, R.id.nettraffic_summary));

		screen.findViewById(R.id.nettraffic_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog starts from the used figure on show.
		assertEquals("40", ((EditText) dialog.findViewById(R.id.traffic_packeage_contents_used)).getText().toString());
		((EditText) dialog.findViewById(R.id.traffic_packeage_contents)).setText("50");
		((EditText) dialog.findViewById(R.id.traffic_packeage_contents_used)).setText("45");
		((EditText) dialog.findViewById(R.id.traffic_settlement_day_number)).setText("15");
		// Plan 50M, 45M used so far, and a period starting on day 15, which is today.
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		idle();
		assertEquals(50 * MB, NetTrafficUtil.getMonthTotal(app));
		// the new period began today: the entered figure is taken against today's 10M
		assertEquals(35 * MB, NetTrafficUtil.getMonthUsedAdjust(app));
		assertEquals(15, NetTrafficUtil.getSettlementDay(app));
		assertEquals("45M", text(screen, R.id.nettraffic_month_used_mobile));
		// 45 of 50M is 90%, which falls in the warning band.
		assertEquals(app.getString(R.string.traffic_warn), text(screen, R.id.nettraffic_summary));
	}

	private String status(NetTraffic screen, long used) {
		// Each call sets the used figure, then a time tick makes the open screen refresh.
		NetTrafficUtil.setMonthUsedAdjust(app, used);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		return text(screen, R.id.nettraffic_summary);
	}

	@Test
	public void statusFollowsTheShareOfThePlanUsed() {
		ActivityController<NetTraffic> shown = Robolectric.buildActivity(NetTraffic.class).setup();
		NetTraffic screen = shown.get();
		idle();
		// With no plan, the status says none is set and the remaining figure shows "-".
		assertEquals(app.getString(R.string.traffic_noset), status(screen, 0));
		assertEquals("-", text(screen, R.id.nettraffic_month_remained_mobile));
		NetTrafficUtil.setMonthTotal(app, 100 * MB);
		// Against a 100M plan, under 70% is normal, 70% up to 100% warns, and over 100% is an
		// error.
		assertEquals(app.getString(R.string.traffic_normal), status(screen, 69 * MB));
		assertEquals(app.getString(R.string.traffic_warn), status(screen, 70 * MB));
		assertEquals(app.getString(R.string.traffic_warn), status(screen, 100 * MB));
		assertEquals(app.getString(R.string.traffic_error), status(screen, 101 * MB));
		// At 101M of 100M, the remaining field shows the 1M overshoot.
		assertEquals("1M", text(screen, R.id.nettraffic_month_remained_mobile));
		// a closed screen listens no more
		shown.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver.getClass().getName().startsWith(NetTraffic.class.getName()));
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(
				Uri.parse("content://com.talvirio.guard/nettraffic")).isEmpty());
	}

	@Test
	public void warningSettingsMakeTheServiceWarnOncePerDay() {
		NetTrafficServiceTest.startService();
		NetTraffic screen = Robolectric.buildActivity(NetTraffic.class).setup().get();
		// The header's right button opens the warning settings.
		screen.findViewById(R.id.header_rbtn_img).performClick();
		NetTrafficSetting setting = opened(NetTrafficSetting.class);
		// Turns warnings on; the daily limit is then set to 1.
		setting.findViewById(R.id.nettraffic_setting_onoff).performClick();
		((EditText) setting.findViewById(R.id.nettraffic_setting_day)).setText("1");
		setting.findViewById(R.id.nettraffic_setting_save).performClick();
		// Saving closes the settings screen.
		assertTrue(setting.isFinishing());

		// 2M passes the daily limit of 1, so the service starts the warning screen.
		NetTrafficServiceTest.download(2 * MB);
		NetTrafficWarn warn = opened(NetTrafficWarn.class);
		assertEquals(app.getString(R.string.warning_day), warn.getTitle().toString());
		assertEquals(app.getString(R.string.dialog_day_warning), text(warn, R.id.nettraffic_warn_message));
		NetTrafficServiceTest.download(1 * MB);
		// A further 1M on the same day starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static String rules() throws Exception {
		File f = RootDevice.file("iptables.rules");
		// An empty string when no rules have been written yet.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void firewallTapBlocksThenAllowsAnApp() throws Exception {
		Robolectric.buildService(GuardService.class).create();
		NetTrafficServiceTest.startService();
		// Starting the service with GuardService created writes the base chain rules.
		assertTrue(rules().contains("-A 17foxGuard -o rmnet+ -j 17foxGuard-3g"));
		InternetManager manager = fromMenu(1, InternetManager.class);
		Firewall firewall = (Firewall) manager.getLocalActivityManager()
				.getActivity(app.getString(R.string.nettraffic_firewall));
		ListView list = (ListView) firewall.findViewById(R.id.nettraffic_app_list);
		// The rule a blocked app gets for its uid.
		String reject = "-A 17foxGuard-3g -m owner --uid-owner " + UID + " -j REJECT";

		// The first tap blocks the browser and the count of disabled apps becomes 1; the second
		// tap lifts the block.
		tapBrowser(list);
		assertTrue(rules().contains(reject));
		assertEquals(app.getString(R.string.nettraffic_firewall_disabled, 1), text(firewall, R.id.nettraffic_firewall_disabled));
		tapBrowser(list);
		assertFalse(rules().contains(reject));
		assertEquals(app.getString(R.string.nettraffic_firewall_disabled, 0), text(firewall, R.id.nettraffic_firewall_disabled));
	}

	@Test
	public void firewallTapBeforeTheBindingIsKeptAndTheBindingEndsWithTheScreen() throws Exception {
		Robolectric.buildService(GuardService.class).create();
		// There is no looper idle between setup and the tap, so the test expects the tap to be
		// kept even before the service binding is done.
		ActivityController<Firewall> shown = Robolectric.buildActivity(Firewall.class).setup();
		tapBrowser((ListView) shown.get().findViewById(R.id.nettraffic_app_list));
		assertEquals(app.getString(R.string.nettraffic_firewall_disabled, 1),
				text(shown.get(), R.id.nettraffic_firewall_disabled));
		shown.destroy();
		// Destroying the screen unbinds, leaving no service connection.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void firewallWithoutRootOnlyWarns() throws Exception {
		// With no GuardService created in this test, a tap only shows the no-root toast and writes
		// no REJECT rule.
		Firewall firewall = Robolectric.buildActivity(Firewall.class).setup().get();
		tapBrowser((ListView) firewall.findViewById(R.id.nettraffic_app_list));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(app.getString(R.string.no_root_warning),
				((TextView) toast.findViewById(R.id.custom_toast_text)).getText().toString());
		assertFalse(rules().contains("REJECT"));
	}

	@Test
	public void perAppTabListsStoredTotals() {
		ContentValues row = new ContentValues();
		row.put("uid", UID);
		row.put("rx", 3 * MB);
		row.put("tx", 1 * MB);
		// One stored row for the browser: 3M received and 1M sent.
		app.getContentResolver().insert(Uri.parse("content://com.talvirio.guard/nettrafficapp"), row);
		InternetManager manager = fromMenu(1, InternetManager.class);
		// Tab 1 is the per-app list.
		manager.getTabHost().setCurrentTab(1);
		idle();
		NetTrafficAppList tab = (NetTrafficAppList) manager.getLocalActivityManager()
				.getActivity(app.getString(R.string.nettraffic_list));
		ListView list = (ListView) tab.findViewById(R.id.nettraffic_list);
		View item = list.getAdapter().getView(0, null, list);
		// The app has no label, so its package name is shown; the total is received plus sent, 4M.
		assertEquals("com.example.browser", ((TextView) item.findViewById(R.id.nettraffic_list_item_name)).getText());
		assertEquals(Formatter.formatShortFileSize(app, 4 * MB),
				((TextView) item.findViewById(R.id.nettraffic_list_item_totle)).getText());
	}
}
