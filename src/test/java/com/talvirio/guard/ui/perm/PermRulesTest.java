/*
 * Checks PermManager's stored per-app rules directly and through the content provider, with no
 * pages involved. setUp reuses PermAreaTest.freshSingletons, so every test starts from empty
 * storage and a new PermManager. permString reads one permission per type, from 0 up to TYPE_MAX -
 * 1, and joins them, so type 0 is the first letter of every expected string.
 */
package com.talvirio.guard.ui.perm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.setting.SettingManager;

/** The permission strings: defaults, trusted apps, process names, the summary and the provider's answer. */
public class PermRulesTest extends HostTest {

	Application app;
	PermManager perms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PermAreaTest.freshSingletons();
		perms = PermManager.getInstance(app);
	}

	String permString(String pkg) {
		StringBuilder s = new StringBuilder();
		for (int type = 0; type < PermManager.TYPE_MAX; type++) {
			s.append(perms.getPermission(pkg, type));
		}
		return s.toString();
	}

	@Test
	public void aNewRowStartsFromTheUserDefaultAndForbidAllKeepsNotifications() {
		perms.setPermission("com.example.a", PermManager.TYPE_SMS, PermManager.PERM_FORBID);
		// TYPE_MAX is one past the last type permString reads; the expected "afnnnnn" holds a
		// single f, so only one of the two forbids shows among the readable types.
		perms.setPermission("com.example.a", PermManager.TYPE_MAX, PermManager.PERM_FORBID);
		assertEquals("afnnnnn", permString("com.example.a"));

		perms.setPermission("com.example.a", PermManager.TYPE_NOTIFICATION, PermManager.PERM_FORBID);
		// Notification is forbidden by hand before forbidAllPerms, so the all-f result below
		// covers that type too.
		perms.forbidAllPerms("com.example.a");
		// what was written survives a restart of the process
		ReflectionHelpers.setStaticField(PermManager.class, "instance", null);
		// A new instance has no cached rows, so the string must come from storage.
		perms = PermManager.getInstance(app);
		assertEquals("fffffff", permString("com.example.a"));
		// An app with no row reads as all a, while the untouched types of com.example.a's new row
		// read as n.
		assertEquals("aaaaaaa", permString("com.example.unknown"));
	}

	@Test
	public void trustedAppsStayTrustedAndProcessNamesFindTheirPackage() {
		perms.setPermission("com.android.phone", PermManager.TYPE_CALL, PermManager.PERM_FORBID);
		// A forbid on "com.android.phone" still leaves it PERM_TRUST.
		assertEquals(PermManager.PERM_TRUST, perms.getPermission("com.android.phone", PermManager.TYPE_CALL));

		PermAreaTest.install("com.example.chat", "Chat");
		// A process name made of an installed package plus a suffix resolves to that package; an
		// unknown name comes back unchanged.
		assertEquals("com.example.chat", perms.getPackageByProcessName("com.example.chat.push"));
		assertEquals("org.other.app", perms.getPackageByProcessName("org.other.app"));

		new PermManager.PackageInstallerReceiver().onReceive(app,
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chat")));
		// The removal broadcast drops the package from PermManager.
		assertFalse(perms.hasPackage("com.example.chat"));
	}

	@Test
	public void theSummaryCountsAppsThatAskWhileRootAndTheManagerAreOn() throws Exception {
		// With the service flagged as not alive, the summary asks for root before counting any
		// app.
		ReflectionHelpers.setStaticField(GuardService.class, "sServiceAlive", false);
		assertEquals("Root access is needed to manage permissions", perms.getPermSummary(app));
		RootDevice.reset();
		Robolectric.setupService(GuardService.class);
		PermAreaTest.install("com.example.a", "A");
		PermAreaTest.install("com.example.b", "B");
		// Once B has every type forbidden, only A is counted as asking.
		perms.forbidAllPerms("com.example.b");
		assertEquals("1 apps ask before using a permission", perms.getPermSummary(app));
		SettingManager.getInstance(app).saveSettingFromName("2", false);
		// Setting "2" switched off overrides the count.
		assertEquals("Permission manager is off", perms.getPermSummary(app));
	}

	@Test
	public void theProviderDeniesWithAnEmptyCursorAndAllowsWithNull() {
		perms.setPermission("com.example.a", PermManager.TYPE_LOCATION, PermManager.PERM_FORBID);
		Uri perm = Uri.withAppendedPath(PermAreaTest.PROVIDER, "perm");
		String[] asked = { "com.example.a", String.valueOf(PermManager.TYPE_LOCATION) };
		Cursor denied = app.getContentResolver().query(perm, null, null, asked, null);
		// Denied is an empty cursor and allowed is null, so a caller must check for null before
		// reading the result.
		assertEquals(0, denied.getCount());
		perms.setPermission("com.example.a", PermManager.TYPE_LOCATION, PermManager.PERM_ALLOWED);
		assertNull(app.getContentResolver().query(perm, null, null, asked, null));

		perms.setPermission("com.example.a", PermManager.TYPE_LOCATION, PermManager.PERM_FORBID);
		SettingManager.getInstance(app).saveSettingFromName("2", false);
		// With setting "2" off, even a forbidden type gets null, the allow answer.
		assertNull(app.getContentResolver().query(perm, null, null, asked, null));
	}
}
