/*
 * Drives the notification manager, the permission manager, its prompt and the settings page
 * through Robolectric as a user would, and checks each tap against the state it should change.
 * setUp clears the static singletons, registers the content provider again under PROVIDER and
 * installs PKG, so no test sees another test's databases or preferences. Data goes in through the
 * provider's "interceptor" and "perm" paths or through views found by id. It is read back from
 * PermManager, SettingManager, preferences and the shadow notification manager. Work posted to the
 * main looper only runs inside idle(), so any check that follows a posted change comes after an
 * idle.
 */
package com.talvirio.guard.ui.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.database.notificationmgr.ApplicationForbidDB;
import com.talvirio.guard.database.notificationmgr.FoxGuardSync;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB;
import com.talvirio.guard.database.notificationmgr.VEEContentProvider;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficServiceTest;
import com.talvirio.guard.ui.notificationmgr.NotificationMainActivity;
import com.talvirio.guard.ui.setting.SettingMainActivity;
import com.talvirio.guard.ui.view.NotificationSystem;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.notificationmgr.InjectServiceUtils;
import com.talvirio.guard.util.notificationmgr.SettingUtils;
import com.talvirio.guard.util.setting.SettingManager;

/** The notification-bar manager, the permission manager, its prompt and the settings page, as a user runs them. */
public class PermAreaTest extends HostTest {

	/**
	 * The app installed before every test; it is the only app the pages list unless a test
	 * installs another.
	 */
	static final String PKG = "com.example.chat";
	/**
	 * Base URI of the app's content provider; tests append "interceptor" to log a blocked
	 * notification and "perm" to ask for a permission.
	 */
	static final Uri PROVIDER = Uri.parse("content://com.talvirio.guard.sbarinterp/");

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The singletons are cleared before install, so install's package broadcast is handled
		// against fresh state and not the previous test's.
		freshSingletons();
		install(PKG, "Chat");
	}

	/** The singletons outlive a test's application; each test starts them afresh, the provider too. */
	static void freshSingletons() {
		// The open database is closed before its reference is dropped, so the old connection does
		// not stay open once a new instance is made; null means no test has opened it yet.
		ApplicationForbidDB db = ReflectionHelpers.getStaticField(ApplicationForbidDB.class, "instance");
		if (db != null) {
			db.close();
		}
		// Nulling each "instance" field makes the next getInstance build a new object on the
		// current test's application.
		for (Class<?> c : new Class<?>[] { PermManager.class, ApplicationForbidDB.class,
				NotificationInterceptorDB.class, DialogManager.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
		// Set back to null along with the singletons, so a value cached by an earlier test does
		// not carry over.
		ReflectionHelpers.setStaticField(FoxGuardSync.class, "sEnabled", null);
		// Without this, resolver calls on PROVIDER would find no provider; the fresh one starts
		// with empty tables.
		Robolectric.setupContentProvider(VEEContentProvider.class, PROVIDER.getAuthority());
	}

	static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The label becomes the name the pages show, as in the prompt text "Chat wants to use:
		// Contacts. Allow it?".
		info.applicationInfo.nonLocalizedLabel = label;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(info);
		// Robolectric's manifest receivers keep only the actions of their filter, so the system's
		// package broadcast is handed to the receiver as the phone would
		new PermManager.PackageInstallerReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	static void idle() {
		// Runs every task queued on the main looper, such as spinner selection callbacks and
		// posted notification updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(ListView list, int position) {
		// The row view comes from the adapter, not from the list's children, so this works before
		// layout; the position also serves as the row id and must be below getCount().
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void notificationManagerForbidsAnAppAndDeletesItsBlockedNotification() {
		// A bind to GuardService is answered with the binder of a service Robolectric created, so
		// a page that binds it gets a live connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GuardService.class),
				Robolectric.setupService(GuardService.class).onBind(null));
		ContentValues row = new ContentValues();
		row.put("package", PKG);
		row.put("time", System.currentTimeMillis());
		row.put("text", "New message");
		// The notification is logged before the page opens, so the page starts with one entry in
		// its log.
		app.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, "interceptor"), row);

		ActivityController<NotificationMainActivity> shown = Robolectric.buildActivity(NotificationMainActivity.class)
				.setup();
		Activity page = shown.get();
		ListView apps = (ListView) page.findViewById(R.id.notification_app_list);
		// PKG is the only installed app, so the list has exactly one row.
		assertEquals(1, apps.getAdapter().getCount());
		click(apps, 0);
		// Tapping the app's row switches its notification permission to PERM_FORBID.
		assertEquals(PermManager.PERM_FORBID, PermManager.getInstance(app).getPermission(PKG, PermManager.TYPE_NOTIFICATION));

		page.findViewById(R.id.notification_switch_row).performClick();
		assertTrue(new SettingUtils(app).getNotifySettingOnOFF());

		TextView logTab = (TextView) page.findViewById(R.id.notification_tab_log);
		assertEquals("Blocked (1)", logTab.getText().toString());
		logTab.performClick();
		ListView log = (ListView) page.findViewById(R.id.notification_log_list);
		View delete = log.getAdapter().getView(0, null, log).findViewById(R.id.Delete);
		// The delete view reacts to a raw ACTION_UP touch, which performClick would not send; the
		// event has down and event time 0 and sits at point 0,0.
		delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The delete must clear the stored row and also update the tab's count.
		assertEquals(0, NotificationInterceptorDB.getInstance(app).getCount());
		assertEquals("Blocked (0)", logTab.getText().toString());

		// held back while another page shows: the kept page reads it when shown again
		shown.pause();
		app.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, "interceptor"), row);
		shown.resume();
		assertEquals("Blocked (1)", logTab.getText().toString());
		assertEquals(1, log.getAdapter().getCount());
	}

	@Test
	public void notificationManagerListsAnAppNamedLikeAFilteredOneAndShowsALoggedNotification() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GuardService.class),
				Robolectric.setupService(GuardService.class).onBind(null));
		// "com.talvirio" begins like the guard's own package name; the two-row count below shows
		// it is listed next to PKG rather than dropped.
		install("com.talvirio", "Talvirio");
		Notification n = new Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("Hello").build();
		Parcel p = Parcel.obtain();
		// The notification's content view is written to a parcel, and its raw bytes are kept in
		// the "view" column.
		Notification.Builder.recoverBuilder(app, n).createContentView().writeToParcel(p, 0);
		ContentValues row = new ContentValues();
		row.put("package", PKG);
		row.put("time", 0L);
		row.put("text", "Hello");
		row.put("view", p.marshall());
		// The parcel is recycled only after marshall() has copied its bytes into the row.
		p.recycle();
		app.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, "interceptor"), row);

		Activity page = Robolectric.buildActivity(NotificationMainActivity.class).setup().get();
		assertEquals(2, ((ListView) page.findViewById(R.id.notification_app_list)).getAdapter().getCount());
		ListView log = (ListView) page.findViewById(R.id.notification_log_list);
		View item = log.getAdapter().getView(0, null, log);
		// The title "Ann" exists only in the stored view, not in the "text" column, so the
		// expected "Ann:Hello" shows the row is read from the view.
		assertEquals("Ann:Hello", ((TextView) item.findViewById(R.id.Content)).getText().toString());
	}

	@Test
	public void permissionManagerSetsTheChosenTypeForTheSelectedApps() {
		Activity page = Robolectric.setupActivity(PermMainActivity.class);
		((Spinner) page.findViewById(R.id.perm_type)).setSelection(PermManager.TYPE_LOCATION - 1);
		idle();
		ListView list = (ListView) page.findViewById(R.id.perm_list);
		// Tapping the row selects PKG; the forbid button then applies to the selected apps, for
		// the chosen type only.
		click(list, 0);
		page.findViewById(R.id.perm_forbid).performClick();

		PermManager perms = PermManager.getInstance(app);
		assertEquals(PermManager.PERM_FORBID, perms.getPermission(PKG, PermManager.TYPE_LOCATION));
		// SMS was not chosen and keeps PERM_NOTIFY, so the forbid touched one type.
		assertEquals(PermManager.PERM_NOTIFY, perms.getPermission(PKG, PermManager.TYPE_SMS));
		assertEquals("Forbid", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.appStatus)).getText());
	}

	@Test
	public void anAppSetToAskGetsThePromptAndTheRememberedAnswer() throws Exception {
		// The query blocks until the prompt is answered, so it runs on its own thread and passes
		// its cursor back through this array.
		final Cursor[] answer = new Cursor[1];
		Thread asking = new Thread() {
			public void run() {
				answer[0] = app.getContentResolver().query(Uri.withAppendedPath(PROVIDER, "perm"), null, null,
						new String[] { PKG, String.valueOf(PermManager.TYPE_CONTACTS) }, null);
			}
		};
		asking.start();
		// Idles the looper every 10 ms, at most 500 times (about 5 s), until the prompt shows;
		// without idling, the dialog the provider posts would never appear.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof PermDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		PermDialog dialog = (PermDialog) ShadowDialog.getLatestDialog();
		assertEquals("Chat wants to use: Contacts. Allow it?",
				((TextView) dialog.findViewById(R.id.perm_dialog_message)).getText().toString());
		// Save is ticked before Deny so the answer is remembered, which the final PERM_FORBID
		// check relies on.
		dialog.findViewById(R.id.perm_dialog_save).performClick();
		dialog.findViewById(R.id.perm_dialog_deny).performClick();
		idle();
		// idle() runs the deny handling; join then waits up to 5 s for the query to return.
		asking.join(5000);

		// An empty cursor is the provider's way of saying denied.
		assertEquals(0, answer[0].getCount());
		assertEquals(PermManager.PERM_FORBID, PermManager.getInstance(app).getPermission(PKG, PermManager.TYPE_CONTACTS));
	}

	@Test
	public void settingsSwitchesSaveAndTheGameCenterRowWritesItsPref() throws Exception {
		// Traffic state is prepared through NetTrafficServiceTest before the settings page opens.
		NetTrafficServiceTest.reset();
		NetTrafficServiceTest.startService();
		NetTrafficServiceTest.download(1024);
		Activity page = Robolectric.setupActivity(SettingMainActivity.class);
		ListView list = (ListView) page.findViewById(R.id.setting_list);
		// Ten rows; the positions clicked below depend on this order.
		assertEquals(10, list.getAdapter().getCount());
		// the status-bar notification goes at once and comes back
		ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The status-bar notification is posted as soon as the page opens.
		assertNotNull(bar.getNotification(NotificationSystem.id));
		// Row 1 toggles that notification; each change is posted, so idle() comes before each
		// check.
		click(list, 1);
		idle();
		assertNull(bar.getNotification(NotificationSystem.id));
		click(list, 1);
		idle();
		assertNotNull(bar.getNotification(NotificationSystem.id));
		click(list, 2);
		// Row 2 saves setting "2", the switch PermRulesTest shows turning the permission manager
		// off.
		assertFalse(SettingManager.getInstance(app).getSettingFromName("2"));
		click(list, 9);
		// Row 9 writes the "gamecenter" preference; false is the value read when it is absent.
		assertTrue(SharedPreferenceUtil.getBooleanPref(app, "gamecenter", false));

		// anti-theft is switched on its own page, behind its password
		click(list, 5);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals("com.talvirio.guard.ui.preventsteal.SaftyMainActivity", next.getComponent().getClassName());
		// Setting 5 is still false: the row only opens the anti-theft page and leaves the
		// switching to it.
		assertFalse(SettingManager.getInstance(app).getSetting(5));
	}
}
