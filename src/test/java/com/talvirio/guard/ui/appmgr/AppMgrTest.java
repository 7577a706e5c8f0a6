package com.talvirio.guard.ui.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;

/** The software manager's screens over packages and APK files that the test makes. */
public class AppMgrTest extends HostTest {

	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetPhone() throws Exception {
		RootDevice.reset();
		ReflectionHelpers.setStaticField(ApkUpadteDB.class, "mInstance", null);
	}

	/** An installed package; flags may add FLAG_SYSTEM or FLAG_EXTERNAL_STORAGE. */
	protected PackageInfo install(String pkg, String label, String version, int code, long bytes, int location, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.versionCode = code;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.installLocation = location;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | flags;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = bytes;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		return info;
	}

	/** A real APK file built with aapt: package, version and label, with an icon. */
	protected static File apk(File into, String name, String pkg, String label, String version) throws Exception {
		File src = Files.createTempDirectory("apk").toFile();
		new File(src, "res/drawable").mkdirs();
		new File(src, "res/values").mkdirs();
		Files.writeString(new File(src, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\"1\" "
				+ "android:versionName=\"" + version + "\"><application android:icon=\"@drawable/icon\" "
				+ "android:label=\"@string/label\"/></manifest>");
		Files.writeString(new File(src, "res/drawable/icon.xml").toPath(), "<shape xmlns:android="
				+ "\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#FF00AA00\"/></shape>");
		Files.writeString(new File(src, "res/values/s.xml").toPath(),
				"<resources><string name=\"label\">" + label + "</string></resources>");
		into.mkdirs();
		File out = new File(into, name);
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		return out;
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The texts of list row i, joined by "|". */
	protected static String row(ListView list, int i) {
		StringBuilder sb = new StringBuilder();
		texts(list.getAdapter().getView(i, null, list), sb);
		return sb.toString();
	}

	protected static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(row(list, i));
		}
		return out;
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	protected static int indexOf(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	protected static void tap(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void installedAppsShowSizesAndTheTickedOnesAreUninstalled() throws Exception {
		install("com.example.game", "Game", "1.0", 1, 3 << 20, 0, 0);
		install("com.example.mail", "Mail", "2.1", 1, 1 << 20, 0, 0);
		Activity a = Robolectric.setupActivity(AppInstalledActivity.class);
		ListView list = a.findViewById(R.id.appmgr_installed_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Game|1.0|3.15 MB", row(list, indexOf(list, "Game")));

		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		assertEquals(null, nextStarted());
		tap(list, indexOf(list, "Game"));
		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		Intent delete = nextStarted();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.game", delete.getDataString());
		assertEquals(null, nextStarted());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());
		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		assertEquals(null, nextStarted());
	}

	@Test
	public void apkFilesSplitIntoInstalledAndNotInstalledTabsThenDeleteAndInstall() throws Exception {
		install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
		File sd = RootDevice.file("/mnt/sdcard/Download");
		File gameApk = apk(sd, "game.apk", "com.example.game", "Game", "2.0");
		File notesApk = apk(sd, "notes.apk", "com.example.notes", "Notes", "1.5");
		TabActivity main = Robolectric.setupActivity(ApksManagerMain.class);

		Activity installed = main.getLocalActivityManager().getActivity(app.getString(R.string.apks_installed));
		ListView list = installed.findViewById(R.id.appmgr_apks_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(row(list, 0), row(list, 0).startsWith("Game|2.0|"));
		tap(list, 0);
		installed.findViewById(R.id.appmgr_apks_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertFalse(gameApk.exists());
		assertEquals(0, list.getAdapter().getCount());

		main.getTabHost().setCurrentTab(1);
		Activity notInstalled = main.getLocalActivityManager().getActivity(app.getString(R.string.apks_uninstalled));
		ListView other = notInstalled.findViewById(R.id.appmgr_apks_list);
		waitFor(() -> other.getAdapter().getCount() == 1);
		assertTrue(row(other, 0), row(other, 0).startsWith("Notes|1.5|"));
		notInstalled.findViewById(R.id.appmgr_apks_all).performClick();
		notInstalled.findViewById(R.id.appmgr_apks_install).performClick();
		ShadowLooper.idleMainLooper();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(notesApk), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertTrue(notesApk.exists());
	}

	@Test
	public void moverSortsAppsByWhereTheyCanGoAndOpensTheirDetails() throws Exception {
		install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
		install("com.example.maps", "Maps", "1.0", 1, 0, 0, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
		install("com.example.clock", "Clock", "1.0", 1, 0, -1, 0);
		Activity a = Robolectric.setupActivity(AppMoveActivity.class);
		ListView phone = a.findViewById(R.id.appmgr_move_phone_list);
		ListView sd = a.findViewById(R.id.appmgr_move_sd_list);
		ListView disable = a.findViewById(R.id.appmgr_move_disable_list);
		waitFor(() -> phone.getAdapter().getCount() + sd.getAdapter().getCount() + disable.getAdapter().getCount() == 4);
		assertEquals(List.of("Game|1.0|0 B"), rows(phone));
		assertEquals(List.of("Maps|1.0|0 B"), rows(sd));
		indexOf(disable, "Clock");

		a.findViewById(R.id.appmgr_move_tab_sd).performClick();
		assertEquals(View.VISIBLE, sd.getVisibility());
		assertEquals(View.GONE, phone.getVisibility());
		tap(sd, 0);
		Intent details = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());
	}

	@Test
	public void aRecheckKeepsTheDownloadStateUntilANewerVersionComes() {
		ApkUpadteDB db = ApkUpadteDB.getInstance(app);
		db.insertOrUpdateInfo(update(5, "2.0"), "updateinfo");
		db.updateDownload("com.example.game", "Game", 1000, 40, ApkUpadteDB.MultiDownLoadDBState.PAUSE);
		db.insertOrUpdateInfo(update(5, "2.0"), "updateinfo");
		ApkUpdateEntity row = db.getEntity("com.example.game", "Game");
		assertEquals(3, row.state);
		assertEquals(40, row.progress);
		assertEquals(1000, row.position);

		db.insertOrUpdateInfo(update(6, "2.1"), "updateinfo");
		row = db.getEntity("com.example.game", "Game");
		assertEquals(1, row.state);
		assertEquals(0, row.progress);
		assertEquals("2.1", row.getVersionname());
		assertEquals(1, db.getCount());
	}

	protected static ApkUpdateEntity update(long code, String version) {
		ApkUpdateEntity e = new ApkUpdateEntity();
		e.setPkgname("com.example.game");
		e.setName("Game");
		e.oldVerName = "1.0";
		e.setVersioncode(code);
		e.setVersionname(version);
		e.setSize("3 MB");
		e.setDownload("http://127.0.0.1/files/com.example.game.apk");
		e.setApkmd5("");
		e.state = 1;
		e.type = 1;
		return e;
	}

	@Test
	public void updateNotificationSwitchIsSavedAndAnnounced() {
		Activity a = Robolectric.setupActivity(ApksMgrUpdateSetting.class);
		ListView list = a.findViewById(R.id.update_setting_list);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((com.talvirio.guard.ui.widget.CheckBoxView) row.findViewById(R.id.item_check)).isChecked());
		list.performItemClick(row, 0, 0);
		assertFalse(SharedPreferenceUtil.getBooleanPref(app, UpdateConstantUpdate.NOTI_SWITCH, true));
		assertEquals("Update notification turned off", ShadowToast.getTextOfLatestToast());
	}
}
