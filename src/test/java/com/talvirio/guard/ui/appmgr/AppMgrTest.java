/*
 * Drives the software manager's screens and its update machinery against packages registered with
 * the shadow PackageManager, APK files built by aapt, and a StubServer that answers update checks
 * and serves files. Every test starts from a reset RootDevice and a dropped ApkUpadteDB singleton,
 * and the same reset runs again after each test. The helpers read list rows as "|"-joined texts
 * and tap rows through freshly built adapter views. waitFor polls while idling the main looper, so
 * background scans and downloads can post their results. Several tests also check that the
 * package-broadcast receivers are gone once the activity is destroyed.
 */
package com.talvirio.guard.ui.appmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talvirio.guard.service.MultiDownloadService.removeRecord;
import static com.talvirio.guard.service.MultiDownloadService.rootInstall;
import static com.talvirio.guard.service.MultiDownloadService.startDownload;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.easygame.download.MultiDownloadService;
import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.stubs.StubServer;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.ApkUpdateList;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateUndownbsever;

/** The software manager's screens over packages and APK files that the test makes. */
public class AppMgrTest extends HostTest {

	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetPhone() throws Exception {
		RootDevice.reset();
		// Called here as well as through @After, so a test also starts clean when the previous run
		// did not reach its teardown.
		forgetUpdateDb();
	}

	/** The update table's helper is a process-wide singleton: each test's own app gets a fresh one. */
	@After
	public void forgetUpdateDb() {
		// Nulling mInstance makes the next ApkUpadteDB.getInstance build a helper over the current
		// test's application.
		ReflectionHelpers.setStaticField(ApkUpadteDB.class, "mInstance", null);
		CheckshotObserver.getInstance(app).removeListener(null);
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
		// FLAG_INSTALLED is always set; the caller's flags are ORed on top of it.
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | flags;
		PackageStats stats = new PackageStats(pkg);
		// The only size given is codeSize; for example, 3 << 20 = 3145728 bytes, which the
		// installed list shows as "3.15 MB".
		stats.codeSize = bytes;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		return info;
	}

	/** A real APK file built with aapt: package, version and label, with an icon. */
	protected static File apk(File into, String name, String pkg, String label, String version) throws Exception {
		// The sources go in a fresh temp directory each call, so APKs built in one test share
		// nothing.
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
		// Needs aapt on the PATH and the framework resources at that fixed path. The version code
		// is always 1, so only the package, version name and label differ between APKs.
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
		// A failed aapt run fails the test here, before any screen looks for the file.
		assertEquals(0, p.waitFor());
		return out;
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 20 ms, about 4 seconds. Each round idles the main looper, so results
		// that background threads post to it reach the views between checks.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The texts of list row i, joined by "|". */
	protected static String row(ListView list, int i) {
		StringBuilder sb = new StringBuilder();
		// A null convertView makes the adapter inflate a new row, so the text reflects the
		// adapter's data now rather than a recycled view.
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
			// Walks the tree depth-first, collecting only TextViews; other leaf views add nothing,
			// and the first text gets no leading "|".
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
			// Matches by substring and returns the first hit; when nothing matches, the
			// AssertionError lists every row so the failure shows what was on screen.
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	protected static void tap(ListView list, int i) {
		// Passes a newly built row view, with position and id both set to i, to the list's
		// item-click handling.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	protected Intent nextStarted() {
		// Pops the next queued start, so repeated calls walk the queue; null means no activity was
		// started since the last call.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Receivers still registered for package broadcasts. */
	private long packageReceivers() {
		// Counts only receivers whose filter has the "package" data scheme, i.e. those listening
		// for package add, remove and replace broadcasts.
		return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasDataScheme("package")).count();
	}

	/** Waits for the page's running APK scan, without letting its queued results reach the list. */
	private static void scanned(Activity page) throws InterruptedException {
		((Thread) ReflectionHelpers.getField(page, "mScanApksThread")).join();
	}

	@Test
	public void installedAppsShowSizesAndTheTickedOnesAreUninstalled() throws Exception {
		install("com.example.game", "Game", "1.0", 1, 3 << 20, 0, 0);
		install("com.example.mail", "Mail", "2.1", 1, 1 << 20, 0, 0);
		ActivityController<AppInstalledActivity> c = Robolectric.buildActivity(AppInstalledActivity.class).setup();
		Activity a = c.get();
		ListView list = a.findViewById(R.id.appmgr_installed_list);
		// Three rows for two installed packages: one more comes from a package the test did not
		// add.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Game|1.0|3.15 MB", row(list, indexOf(list, "Game")));

		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		// With nothing ticked, Uninstall starts no activity.
		assertEquals(null, nextStarted());
		tap(list, indexOf(list, "Game"));
		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		// After Game's row is tapped, Uninstall starts exactly one ACTION_DELETE for that package;
		// the next null shows nothing else was queued.
		Intent delete = nextStarted();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.game", delete.getDataString());
		assertEquals(null, nextStarted());

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
		ShadowLooper.idleMainLooper();
		// The removed broadcast drops Game's row, and the following click shows no ticked entry
		// survives it.
		assertEquals(2, list.getAdapter().getCount());
		a.findViewById(R.id.appmgr_installed_uninstall).performClick();
		assertEquals(null, nextStarted());
		// Destroying the activity must unregister every package receiver it added.
		c.destroy();
		assertEquals(0, packageReceivers());
	}

	@Test
	public void apkFilesSplitIntoInstalledAndNotInstalledTabsThenDeleteAndInstall() throws Exception {
		// Game is installed at 1.0 while its APK carries 2.0, so the file is sorted under the
		// installed tab by package, not by version.
		install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
		File sd = RootDevice.file("/mnt/sdcard/Download");
		File gameApk = apk(sd, "game.apk", "com.example.game", "Game", "2.0");
		File notesApk = apk(sd, "notes.apk", "com.example.notes", "Notes", "1.5");
		ActivityController<ApksManagerMain> c = Robolectric.buildActivity(ApksManagerMain.class).setup();
		TabActivity main = c.get();

		Activity installed = main.getLocalActivityManager().getActivity(app.getString(R.string.apks_installed));
		ListView list = installed.findViewById(R.id.appmgr_apks_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(row(list, 0), row(list, 0).startsWith("Game|2.0|"));
		tap(list, 0);
		installed.findViewById(R.id.appmgr_apks_delete).performClick();
		// Deletion waits for the confirm dialog; only its positive button removes the file and the
		// row.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		assertFalse(gameApk.exists());
		assertEquals(0, list.getAdapter().getCount());

		main.getTabHost().setCurrentTab(1);
		Activity notInstalled = main.getLocalActivityManager().getActivity(app.getString(R.string.apks_uninstalled));
		ListView other = notInstalled.findViewById(R.id.appmgr_apks_list);
		waitFor(() -> other.getAdapter().getCount() == 1);
		assertTrue(row(other, 0), row(other, 0).startsWith("Notes|1.5|"));
		// Ticks every row, then installs; the install is an ACTION_VIEW on the file with the
		// package-archive type, and the file itself stays.
		notInstalled.findViewById(R.id.appmgr_apks_all).performClick();
		notInstalled.findViewById(R.id.appmgr_apks_install).performClick();
		ShadowLooper.idleMainLooper();
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(notesApk), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertTrue(notesApk.exists());

		// Notes gets installed (twice): both pages scan again, and the rows shown stay the list's rows until the results come
		install("com.example.notes", "Notes", "1.5", 1, 0, 0, 0);
		// Two rounds, to show that a second rescan while the first result is fresh still ends with
		// one row per tab. After the joins, ListView.getCount still equals the adapter's count, so
		// the adapter's data did not change before the list was told. Once waitFor idles the
		// looper, Notes moves from the not-installed tab to the installed one.
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
			ShadowLooper.idleMainLooper();
			scanned(installed);
			scanned(notInstalled);
			assertEquals(list.getCount(), list.getAdapter().getCount());
			assertEquals(other.getCount(), other.getAdapter().getCount());
			waitFor(() -> other.getAdapter().getCount() == 0 && list.getAdapter().getCount() == 1);
		}
		assertTrue(row(list, 0), row(list, 0).startsWith("Notes|1.5|"));
		c.destroy();
		assertEquals(0, packageReceivers());
	}

	@Test
	public void moverSortsAppsByWhereTheyCanGoAndOpensTheirDetails() throws Exception {
		install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
		install("com.example.maps", "Maps", "1.0", 1, 0, 0, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
		// Maps has FLAG_EXTERNAL_STORAGE and Clock has installLocation -1; with Game at 0, this
		// gives one app for each of the three lists.
		install("com.example.clock", "Clock", "1.0", 1, 0, -1, 0);
		ActivityController<AppMoveActivity> c = Robolectric.buildActivity(AppMoveActivity.class).setup();
		Activity a = c.get();
		ListView phone = a.findViewById(R.id.appmgr_move_phone_list);
		ListView sd = a.findViewById(R.id.appmgr_move_sd_list);
		ListView disable = a.findViewById(R.id.appmgr_move_disable_list);
		// Four rows in total; phone and sd hold exactly one each, so the package the test did not
		// add lands in the disable list.
		waitFor(() -> phone.getAdapter().getCount() + sd.getAdapter().getCount() + disable.getAdapter().getCount() == 4);
		assertEquals(List.of("Game|1.0|0 B"), rows(phone));
		assertEquals(List.of("Maps|1.0|0 B"), rows(sd));
		indexOf(disable, "Clock");

		// The SD tab shows only the SD list, and tapping its row opens the system app-details
		// screen for that package.
		a.findViewById(R.id.appmgr_move_tab_sd).performClick();
		assertEquals(View.VISIBLE, sd.getVisibility());
		assertEquals(View.GONE, phone.getVisibility());
		tap(sd, 0);
		Intent details = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());

		// back from the details twice before the sizes come: the lists are told they were emptied, and each app shows once
		c.pause().resume();
		// After the first resume the sd ListView's count is 0, so the list was notified when the
		// adapter was emptied rather than left holding stale rows.
		assertEquals(0, sd.getCount());
		c.pause().resume();
		waitFor(() -> sd.getAdapter().getCount() > 0);
		assertEquals(List.of("Game|1.0|0 B"), rows(phone));
		assertEquals(List.of("Maps|1.0|0 B"), rows(sd));
		// After the second resume each app appears once; two reloads do not add rows twice.
		assertEquals(1, sd.getCount());
	}

	@Test
	public void theServiceChecksForUpdatesNotifiesAndTheHomeCountsThem() throws Exception {
		StubServer server = StubServer.start();
		try {
			install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
			install("com.example.mail", "Mail", "2.1", 3, 0, 0, 0);
			// The stub answers Game with version code 5, name "2.0" and size "3 MB"; Mail has no
			// entry, so only one update is stored.
			server.updates.put("com.example.game", new Object[] { 5, "2.0", "3 MB" });
			List<Integer> checked = new ArrayList<Integer>();
			CheckshotObserver.getInstance(app).setListener(checked::add);
			Robolectric.buildService(GuardService.class).create();
			// Waits until the observer's listener has received 6.
			waitFor(() -> checked.contains(6));
			ApkUpdateEntity row = ApkUpadteDB.getInstance(app).getEntity("com.example.game", "Game");
			assertEquals("2.0", row.getVersionname());
			// State 1 is the row state that the update list shows as "Update".
			assertEquals(1, row.state);
			assertEquals(1, ApkUpadteDB.getInstance(app).getCount());
			Notification note = notes().getNotification(101);
			assertEquals("Updates available: 1", note.tickerText.toString());
			// The notification's content intent opens the update list.
			assertEquals(ApksMgrUpdate.class.getName(),
					shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Activity home = Robolectric.setupActivity(AppMgrMainActivity.class);
			ListView list = home.findViewById(R.id.appmgr_main_list);
			assertEquals("App updates|Updates available: 1", row(list, 0));
			ProgressBar sd = home.findViewById(R.id.sd_capacity_bar);
			// With storage mounted, the capacity bar must show a partial fill, strictly between 0
			// and 100.
			assertTrue(sd.getProgress() > 0 && sd.getProgress() < 100);
			Class<?>[] opens = { ApksMgrUpdate.class, AppInstalledActivity.class, ApksManagerMain.class,
					AppMoveActivity.class };
			// The home list's rows open, in order, updates, installed apps, APK files and the
			// mover.
			for (int i = 0; i < opens.length; i++) {
				tap(list, i);
				assertEquals(opens[i].getName(), nextStarted().getComponent().getClassName());
			}

			// with the notification switched off a newer version is still stored, but not announced
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			SharedPreferenceUtil.setBooleanPref(app, UpdateConstantUpdate.NOTI_SWITCH, false);
			server.updates.put("com.example.game", new Object[] { 6, "2.1", "3 MB" });
			checked.clear();
			// A recheck run directly, without the service; the stored row still moves to 2.1.
			new ApkUpdateList(app).initNativeData();
			waitFor(() -> checked.contains(6));
			assertEquals("2.1", ApkUpadteDB.getInstance(app).getEntity("com.example.game", "Game").getVersionname());
			assertEquals(0, notes().size());
		} finally {
			server.stop();
		}
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void anUpdateIsDownloadedPausedResumedAndInstalledFromTheList() throws Exception {
		StubServer server = StubServer.start();
		ServiceController<MultiDownloadService> service = null;
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// One MiB of bytes from a fixed seed, compared byte for byte after the download is
			// paused and resumed.
			byte[] data = new byte[1 << 20];
			new java.util.Random(1).nextBytes(data);
			server.files.put("com.example.game.apk", data);
			// A 20 ms delay slows serving enough that pause lands partway through the file.
			server.fileDelay = 20;
			install("com.example.game", "Game", "1.0", 1, 0, 0, 0);
			// the app starts the download service at launch, before the check writes its rows
			service = Robolectric.buildService(MultiDownloadService.class).create();
			ApkUpadteDB db = ApkUpadteDB.getInstance(app);
			ApkUpdateEntity row = update(5, "2.0");
			row.setDownload(server.url() + "/files/com.example.game.apk");
			// The stub's real URL replaces the unreachable default that update() sets.
			db.insertOrUpdateInfo(row, "updateinfo");

			Activity a = Robolectric.buildActivity(ApksMgrUpdate.class).setup().get();
			ListView list = a.findViewById(R.id.updatelist);
			waitFor(() -> list.getAdapter() != null);
			assertEquals("Apps to update: 1", ((TextView) a.findViewById(R.id.count)).getText().toString());
			assertEquals("Game|Version:1.0-->2.0  需3 MB|Update", row(list, 0));

			// Each tap moves the row's button on: Update, then Pause once progress is stored, then
			// Resume once a position is saved.
			tapState(list);
			waitFor(() -> db.getEntity("com.example.game").progress > 0);
			assertTrue(row(list, 0).endsWith("|Pause"));
			tapState(list);
			waitFor(() -> db.getEntity("com.example.game").position > 0);
			assertTrue(row(list, 0).endsWith("|Resume"));
			long paused = db.getEntity("com.example.game").position;
			// A saved position below the file length shows the pause stopped the transfer partway.
			assertTrue(paused < data.length);

			server.fileDelay = 0;
			tapState(list);
			// State 4 marks a finished download, which the row shows as "Install". The file's
			// bytes must equal the served data, so the resumed part joined the paused part
			// correctly.
			waitFor(() -> db.getEntity("com.example.game").state == 4);
			File apk = new File(Environment.getExternalStorageDirectory(), UpdateConstantUpdate.DOWNLOAD_FILE + "/Game_2.0");
			assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(apk.toPath())));
			// Completion starts the installer by itself, and tapping Install starts it again for
			// the same file.
			assertEquals(Uri.fromFile(apk), nextStarted().getData());
			assertTrue(row(list, 0).endsWith("|Install"));
			tapState(list);
			assertEquals(Uri.fromFile(apk), nextStarted().getData());

			// the installer puts 2.0 in place: the row leaves the list
			install("com.example.game", "Game", "2.0", 5, 0, 0, 0);
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.game")));
			ShadowLooper.idleMainLooper();
			assertEquals(0, db.getCount());
			assertEquals(0, list.getAdapter().getCount());
			assertEquals("Apps to update: 0", ((TextView) a.findViewById(R.id.count)).getText().toString());
		} finally {
			if (service != null) {
				service.destroy();
			}
			server.stop();
		}
	}

	/** Taps the state button of the first update row. */
	private static void tapState(ListView list) {
		// Works on a newly built view of row 0, clicking the same update_img button the list
		// shows.
		list.getAdapter().getView(0, null, list).findViewById(R.id.update_img).performClick();
	}

	@Test
	public void aRecheckKeepsTheDownloadStateUntilANewerVersionComes() {
		ApkUpadteDB db = ApkUpadteDB.getInstance(app);
		db.insertOrUpdateInfo(update(5, "2.0"), "updateinfo");
		// Marks a paused download at position 1000 with progress 40; the next insert carries the
		// same version code 5.
		db.updateDownload("com.example.game", "Game", 1000, 40, ApkUpadteDB.MultiDownLoadDBState.PAUSE);
		db.insertOrUpdateInfo(update(5, "2.0"), "updateinfo");
		ApkUpdateEntity row = db.getEntity("com.example.game", "Game");
		// The same version code keeps state 3, progress 40 and position 1000.
		assertEquals(3, row.state);
		assertEquals(40, row.progress);
		assertEquals(1000, row.position);

		// A higher version code resets the row to state 1 with no progress, and still leaves only
		// one row.
		db.insertOrUpdateInfo(update(6, "2.1"), "updateinfo");
		row = db.getEntity("com.example.game", "Game");
		assertEquals(1, row.state);
		assertEquals(0, row.progress);
		assertEquals("2.1", row.getVersionname());
		assertEquals(1, db.getCount());
	}

	protected static ApkUpdateEntity update(long code, String version) {
		return update("com.example.game", "Game", code, version);
	}

	protected static ApkUpdateEntity update(String pkg, String name, long code, String version) {
		ApkUpdateEntity e = new ApkUpdateEntity();
		e.setPkgname(pkg);
		e.setName(name);
		e.oldVerName = "1.0";
		e.setVersioncode(code);
		e.setVersionname(version);
		e.setSize("3 MB");
		// This URL names no port, so tests that actually fetch the file replace it with the stub's
		// address.
		e.setDownload("http://127.0.0.1/files/com.example.game.apk");
		e.setApkmd5("");
		// Every helper row starts in state 1; tests change the state afterwards through the DB
		// methods or the entity.
		e.state = 1;
		e.type = 1;
		return e;
	}

	@Test
	public void withoutSdCardUpdatesCannotStartAndAMissingDownloadGoesBackToUpdate() throws Exception {
		install("com.example.mail", "Mail", "2.1", 1, 0, 0, 0);
		ApkUpadteDB db = ApkUpadteDB.getInstance(app);
		db.insertOrUpdateInfo(update("com.example.game", "Game", 5, "2.0"), "updateinfo");
		db.insertOrUpdateInfo(update("com.example.mail", "Mail", 4, "3.0"), "updateinfo");
		// Mail becomes state 3 with progress 40, and Notes state 4 with progress 100, so the three
		// rows cover Update, paused and Install.
		db.updateState("com.example.mail", "Mail", 3, 40);
		db.insertOrUpdateInfo(update("com.example.notes", "Notes", 2, "1.1"), "updateinfo");
		db.updateState("com.example.notes", "Notes", 4, 100);

		Activity a = Robolectric.setupActivity(ApksMgrUpdate.class);
		ListView list = a.findViewById(R.id.updatelist);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("Apps to update: 3", ((TextView) a.findViewById(R.id.count)).getText().toString());
		// Without storage the two unfinished rows show "Unavailable", while the finished Notes row
		// still shows Install.
		assertTrue(row(list, 0).endsWith("|Unavailable"));
		assertTrue(row(list, 1).endsWith("|Unavailable"));
		assertTrue(row(list, 2).endsWith("|Install"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.update_img).performClick();
		// Tapping an unavailable row leaves its state at 1.
		assertEquals(1, db.getEntity("com.example.game").state);
		// Notes' file does not exist, so Install starts nothing: the row returns to state 1 and
		// "Update", and an error toast is shown.
		list.getAdapter().getView(2, null, list).findViewById(R.id.update_img).performClick();
		assertEquals(null, nextStarted());
		assertEquals(1, db.getEntity("com.example.notes").state);
		assertTrue(row(list, 2).endsWith("|Update"));
		assertEquals(app.getString(R.string.appmgr_update_error_delete), ShadowToast.getTextOfLatestToast());

		// the game's update gets installed, as the download service reports it: the list is read again
		db.deleteUninstallDataInfo("com.example.game", "Game");
		// Deleting the row alone does not refresh the screen; the onChange(20) call makes the list
		// read the table again.
		UpdateUndownbsever.getInstance(app).onChange(20);
		assertEquals(List.of("Mail", "Notes"), List.of(row(list, 0).split("\\|")[0], row(list, 1).split("\\|")[0]));
		assertTrue(row(list, 0).endsWith("|Unavailable"));
		assertTrue(row(list, 1).endsWith("|Unavailable"));
		View mail = list.getAdapter().getView(0, null, list);
		// Mail is installed, so its row shows the installed package's icon.
		assertTrue(((ImageView) mail.findViewById(R.id.icon)).getDrawable() != null);
	}

	@Test
	public void theUpdateTableTakesRowsWithoutVersionCodeOrChecksumAndAWholeNewList() throws Exception {
		ApkUpadteDB db = ApkUpadteDB.getInstance(app);
		ApkUpdateEntity mail = update("com.example.mail", "Mail", 4, "3.0");
		// Mail's row has neither version code nor checksum and must still be stored next to
		// Game's.
		mail.setVersioncode(null);
		mail.setApkmd5(null);
		db.insertOrUpdateInfo(mail, "updateinfo");
		db.insertOrUpdateInfo(update(5, "2.0"), "updateinfo");
		assertEquals(2, db.getAllUpdate().size());

		// a downloaded file checks out when its row has no checksum, or when there is no row
		File apk = new File(Environment.getExternalStorageDirectory(), UpdateConstantUpdate.DOWNLOAD_FILE + "/Mail_3.0");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		// True when the row has no checksum, and also when no row exists for the package.
		assertTrue(UpdateConstantUpdate.startMD5(db, "com.example.mail", "Mail", "3.0"));
		assertTrue(UpdateConstantUpdate.startMD5(db, "com.example.notes", "Mail", "3.0"));

		// deletOrUpdate replaces the table with the given list: one row remains, Game at 2.1.
		db.deletOrUpdate(List.of(update(6, "2.1")), "updateinfo");
		assertEquals(1, db.getCount());
		assertEquals("2.1", db.getEntity("com.example.game", "Game").getVersionname());
	}

	@Test
	public void theGuardUpdateServiceStartsStoredDownloadsOnlyAndInstallsThroughRoot() throws Exception {
		StubServer server = StubServer.start();
		ServiceController<?> service = null;
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			String url = server.url() + "/files/com.example.game.apk";
			server.files.put("com.example.game.apk", new byte[256 << 10]);
			server.fileDelay = 20;
			// Before any rows exist, startDownload refuses and returns false.
			assertFalse(startDownload(url, "Game", "3 MB", "com.example.game", false));

			ApkUpadteDB db = ApkUpadteDB.getInstance(app);
			ApkUpdateEntity game = update(5, "2.0");
			game.setDownload(url);
			// State 2 marks Game's download as begun, unlike Mail's default state 1.
			game.state = 2;
			db.insertOrUpdateInfo(game, "updateinfo");
			db.insertOrUpdateInfo(update("com.example.mail", "Mail", 4, "3.0"), "updateinfo");
			service = Robolectric.buildService(com.talvirio.guard.service.MultiDownloadService.class).create();
			// a row the check stored, with no download begun: nothing would start
			assertFalse(startDownload(url, "Mail", "3 MB", "com.example.mail", false));
			// a download whose record is removed while it runs finishes without its entry
			assertTrue(startDownload(url, "Game", "3 MB", "com.example.game", false));
			ShadowLooper.idleMainLooper();
			removeRecord("com.example.game", "Game");
			File dir = new File(Environment.getExternalStorageDirectory(), UpdateConstantUpdate.DOWNLOAD_FILE);
			// 256 << 10 = 262144 bytes, the full served file. The sleep and idle then let the
			// completion toast post after the file is written.
			waitFor(() -> new File(dir, "Game_2.0").length() == 256 << 10);
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			assertEquals(app.getString(R.string.appmgr_update__download_success), ShadowToast.getTextOfLatestToast());

			// a downloaded update is installed through root: pm gets the file, and the row leaves
			File apk = new File(dir, "Mail_3.0");
			Files.write(apk.toPath(), new byte[] { 1 });
			// RootDevice writes the path pm received into pm.installed. A count of 0 means Mail's
			// row left too, since Game's record was removed earlier.
			rootInstall("com.example.mail", app, "Mail", "3.0");
			waitFor(() -> db.getCount() == 0);
			assertEquals(List.of(apk.getPath()), Files.readAllLines(RootDevice.file("pm.installed").toPath()));
		} finally {
			if (service != null) {
				service.destroy();
			}
			server.stop();
		}
	}

	@Test
	public void updateNotificationSwitchIsSavedAndAnnounced() {
		Activity a = Robolectric.setupActivity(ApksMgrUpdateSetting.class);
		ListView list = a.findViewById(R.id.update_setting_list);
		View row = list.getAdapter().getView(0, null, list);
		// The notification switch starts checked; one click saves false and shows a toast.
		assertTrue(((com.talvirio.guard.ui.widget.CheckBoxView) row.findViewById(R.id.item_check)).isChecked());
		list.performItemClick(row, 0, 0);
		assertFalse(SharedPreferenceUtil.getBooleanPref(app, UpdateConstantUpdate.NOTI_SWITCH, true));
		assertEquals("Update notification turned off", ShadowToast.getTextOfLatestToast());
	}
}
