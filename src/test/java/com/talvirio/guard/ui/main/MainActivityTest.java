/*
 * Launches the main screen as a new process would and checks its menu, the hosted pages, the back
 * key, the launcher shortcut, the offline dialog and its exchanges with a stub stats and update
 * server. setUp starts the server and clears the app's static singletons and flags, so no state
 * leaks from one test to the next. Each launch() idles the main looper so posted work has run.
 * Pages are child activities of MainActivity, read through its LocalActivityManager.
 */
package com.talvirio.guard.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.ui.setting.SettingMainActivity;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.stubs.StubServer;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.StatUpdateUtil;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.privacyprotection.PrivacyFakeEnter;

public class MainActivityTest extends HostTest {

	private StubServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		RootDevice.reset();
		// Stopped in tearDown; tests queue releases and files on it and count the paths posted to
		// it.
		server = StubServer.start();
		// A new process on the phone: the app's singletons start empty.
		ReflectionHelpers.setStaticField(PrivacyFakeEnter.class, "sInstance", null);
		ReflectionHelpers.setStaticField(CursorManager.class, "sInstance", null);
		// The root flag is static and would otherwise carry over from an earlier test that set it.
		ReflectionHelpers.setStaticField(GuardService.class, "sRootAlive", false);
		// Cleared so the update test's count of releases reflects only this run.
		StatUpdateUtil.jsonArray = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity launch(Intent intent) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs the work the screen posted during setup, such as the intercept-log jump and
		// dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private MainActivity launch() {
		return launch(new Intent(app, MainActivity.class));
	}

	private Activity page(MainActivity main) {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	private String menuText(MainActivity main, int index) {
		GridView grid = (GridView) main.findViewById(R.id.menugrid);
		// Builds a new item view from the adapter, so the text reflects the adapter's current
		// state rather than a view already drawn.
		View item = grid.getAdapter().getView(index, null, grid);
		return ((TextView) item.findViewById(R.id.itemtext)).getText().toString();
	}

	@Test
	public void launchShowsTheMenuAndTheCheckPage() {
		MainActivity main = launch();
		// Eleven entries by default; the check page is shown first, and the container holds only
		// its one view.
		assertEquals(11, ((GridView) main.findViewById(R.id.menugrid)).getAdapter().getCount());
		assertEquals("com.talvirio.guard.ui.checkshot.CheckActivity", page(main).getClass().getName());
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.container)).getChildCount());
		// The preference is read at launch, so only the new launch shows the twelfth entry.
		SharedPreferenceUtil.setBooleanPref(app, "gamecenter", true);
		assertEquals(12, ((GridView) launch().findViewById(R.id.menugrid)).getAdapter().getCount());
	}

	@Test
	public void unreadBlockedSmsOpenTheInterceptLogUnlessStartedFromTheShortcut() {
		launch();
		// Two unread blocked SMS are in place before the second launch, which must then jump to
		// the intercept log.
		CursorManager.getInstance(app).getReadCountSPre().setNoReadCount(0, 2);
		MainActivity main = launch();
		Intent started = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals("com.talvirio.guard.ui.harassblock.HarassInfoActivity", started.getComponent().getClassName());
		// Type 0 selects the SMS tab.
		assertEquals(0, started.getIntExtra("type", -1));
		// A launch carrying this extra, as the shortcut checked in theShortcutIsMadeOnce does,
		// stays on the check page.
		Intent fromShortcut = new Intent(app, MainActivity.class).putExtra("shortcut", true);
		MainActivity second = launch(fromShortcut);
		assertEquals("com.talvirio.guard.ui.checkshot.CheckActivity", page(second).getClass().getName());
	}

	@Test
	public void menuEntriesOpenTheirPagesAndBackOpensTheMenuThenAsksToExit() {
		String[] pages = { "checkshot.CheckActivity", "harassblock.HarassMainActivity",
				"nettraffic.NetTrafficMainActivity", "privacyprotection.PrivacyMainActivity",
				"appmgr.AppMgrMainActivity", "notificationmgr.NotificationMainActivity",
				"powermgr.PowerMainActivity", "perm.PermMainActivity", "safepay.SafePayMainActivity",
				"preventsteal.SaftyMainActivity", "setting.SettingMainActivity" };
		bindServices(GuardService.class, NetTrafficService.class);
		MainActivity main = launch();
		// Goes from the last entry down to 0 so each step switches away from the page on show; the
		// check page, index 0, is the one shown at launch.
		for (int i = pages.length - 1; i >= 0; i--) {
			main.showView(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("com.talvirio.guard.ui." + pages[i], page(main).getClass().getName());
		}
		assertFalse(main.panel.isOpen());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back opens the menu panel; the second, with the panel open, asks to exit.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.panel.isOpen());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.findViewById(R.id.custom_dialog_positive).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aPageWithABackHeaderClosesOnTheBackKeyOnly() {
		Intent intent = new Intent(app, SettingMainActivity.class).putExtra("headertype", BaseActivity.HEADER_BACK);
		BaseActivity page = Robolectric.buildActivity(SettingMainActivity.class, intent).setup().get();
		// Keys other than back are not consumed and leave the page open.
		assertFalse(page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(page.isFinishing());
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(page.isFinishing());
	}

	@Test
	public void aCreateShortcutRequestAnswersTheLauncherAndClosesCleanly() {
		// as on the phone, unbinding a connection that was never bound throws
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, MainActivity.class);
		// Only create() runs, because the activity is expected to answer and finish within
		// onCreate.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, request).create();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf((Activity) c.get()).getResultCode());
		Intent shortcut = shadowOf((Activity) c.get()).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
		// Destroying must still pass with the throwing unbind set above, since nothing was bound.
		c.destroy();
	}

	@Test
	public void swipesOpenAndCloseTheMenu() {
		MainActivity main = launch();
		long t = SystemClock.uptimeMillis();
		// Same y, with x going from 10 to 300: a rightward swipe with positive velocity opens the
		// panel, and the reversed events with negative velocity close it.
		MotionEvent left = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0);
		MotionEvent right = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 100, 0);
		main.onFling(left, right, 1000, 0);
		assertTrue(main.panel.isOpen());
		main.onFling(right, left, -1000, 0);
		assertFalse(main.panel.isOpen());
	}

	@Test
	public void privacyEntryFollowsTheDisguiseLive() {
		MainActivity main = launch();
		// Index 3 is the privacy entry; setting a disguise name alone does not change it.
		assertEquals(app.getString(R.string.privacy_name), menuText(main, 3));
		PrivacyFakeEnter.getInstance(app).setFake("Calculator", 2);
		assertEquals(app.getString(R.string.privacy_name), menuText(main, 3));
		// Turning the disguise on changes both the live menu and later launches.
		PrivacyFakeEnter.getInstance(app).setFakeSwitch(true);
		assertEquals("Calculator", menuText(main, 3));
		assertEquals("Calculator", menuText(launch(), 3));
	}

	@Test
	public void theShortcutIsMadeOnce() {
		// Two launches, yet only one INSTALL_SHORTCUT broadcast may be sent.
		launch();
		launch();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int shortcuts = 0;
		for (Intent i : sent) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				shortcuts++;
				// The shortcut's intent carries the "shortcut" extra that makes a launch skip the
				// intercept-log jump.
				assertTrue(((Intent) i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getBooleanExtra("shortcut", false));
			}
		}
		assertEquals(1, shortcuts);
	}

	@Test
	public void offlineDialogCanBeSilenced() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the launch shows the offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.network_dialog_next_no_see)).setChecked(true);
		ShadowDialog.reset();
		launch();
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void startIsCountedOnTheStatsServerAndTheInstallOnce() throws Exception {
		launch();
		// the install flag is cleared once the post is answered
		for (int i = 0; i < 100 && SharedPreferenceUtil.getBooleanPref(app, "isFirstRun", true); i++) {
			Thread.sleep(50);
		}
		launch();
		// Each of the two launches should post one start count.
		for (int i = 0; i < 100 && server.count("/userstatnew/startcount.php") < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, server.count("/userstatnew/startcount.php"));
		assertEquals(1, server.count("/userstatnew/installcount.php"));
		// Every start post must name this app's package.
		for (java.util.Map.Entry<String, java.util.Map<String, String>> post : server.posts) {
			if (post.getKey().equals("/userstatnew/startcount.php")) {
				assertEquals(app.getPackageName(), post.getValue().get("package"));
			}
		}
	}

	@Test
	public void selfUpdateListsTheReleasesThenDownloadsAndInstalls() throws Exception {
		server.releases.add(new Object[] { 5, "2.0", "Faster check" });
		server.releases.add(new Object[] { 6, "2.1", "New firewall" });
		server.files.put("guard-6.apk", new byte[] { 1, 2, 3 });
		MainActivity main = launch();
		// The promotion page answers RESULT_OK only before its end date, so the test starts behind it.
		main.onActivityResult(1, Activity.RESULT_OK, null);
		// The release query runs on another thread, and idling the main looper each round lets its
		// answer show the dialog.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Both queued releases, 5 and 6, are in the list the dialog offers.
		assertEquals(2, StatUpdateUtil.jsonArray.length());
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		Intent install = null;
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			// Polls until the download ends and the installer is started.
			install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file is the 3-byte guard-6.apk held by the stub server.
		assertEquals(3, new File(install.getData().getPath()).length());
	}
}
