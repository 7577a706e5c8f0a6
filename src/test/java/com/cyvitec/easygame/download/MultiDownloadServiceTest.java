/*
 * Robolectric tests of MultiDownloadService's static API against the stub server. They cover a
 * full download with install and reward report, pause and resume at the offset, update downloads
 * driven by the update database, and state and count rules. They also cover calls made while the
 * service is destroyed, and the package-added handling. Before each test the service is created
 * and a callback is registered that appends finish, error, pause or all to events. Tests then poll
 * events, preferences or database rows through waitFor, because the results arrive after
 * background work. After each test the callback is cleared and the service destroyed.
 */
package com.cyvitec.easygame.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.cyvitec.easygame.GameHost;
import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;

public class MultiDownloadServiceTest extends GameHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MultiDownloadService> service;
	/**
	 * Only the registered callback appends to it; tests read it inside waitFor, which drains the
	 * main looper between checks.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void startService() {
		service = Robolectric.buildService(MultiDownloadService.class).create();
		// The callback is static on the service class. Start and progress are ignored, and the
		// other four calls are recorded by name.
		MultiDownloadService.setDownload(new MultiDownloadItem.DownloadItemCb() {
			public void DownloadStart(String name) {
			}

			public void DownloadUpdate(String name, int progress, long position) {
			}

			public void DownloadFinish(String name) {
				events.add("finish");
			}

			public void DownloadError(String name) {
				events.add("error");
			}

			public void DownloadPause(String name, long position) {
				events.add("pause");
			}

			public void AllPause() {
				events.add("all");
			}
		});
	}

	@After
	public void stopService() {
		// Cleared before destroy, because a static callback would otherwise outlive this test
		// instance and report into its events list.
		MultiDownloadService.setDownload(null);
		service.destroy();
	}

	private boolean start(String name, boolean reflag) {
		// Every download uses app id 7 and package com.example.game1, from the server's /files/
		// path under the given name; the boolean result is true with a live service and false once
		// it is destroyed.
		return MultiDownloadService.startDownload(7, name, server.url() + "/files/" + name, "Game One", "", "1 MB",
				"com.example.game1", reflag);
	}

	private int state(String name) {
		// Reads the state kept under the file name: in these tests a finished download reads 4,
		// and a paused or failed one reads 3.
		return MultiDownloadService.getDownloadInfoByName(name).state;
	}

	@Test
	public void gameDownloadRunsToTheEndInstallsAndReportsRecordAndPoints() throws Exception {
		byte[] data = data(300000);
		server.files.put("game1.apk", data);
		// Online and logged in as player1, so the finish is reported under that user name.
		UserPreferenceUtil.setBooleanPref(app, "isonline", true);
		UserPreferenceUtil.setStringPref(app, "username", "player1");

		assertTrue(start("game1.apk", false));
		waitFor(() -> events.contains("finish"));

		assertEquals(4, state("game1.apk"));
		assertArrayEquals(data, Files.readAllBytes(new File(MyApplication.getDownloadDir(), "game1.apk").toPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install is the next started activity: a VIEW intent whose path ends in the download
		// file.
		assertTrue(install.getData().getPath().endsWith("easygame/download/game1.apk"));
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(2000));
		// Points are written after the report, so they are waited for; 5 matches the rewards
		// member that setUpGame wrote.
		waitFor(() -> UserPreferenceUtil.getStringPref(app, "point", "0").equals("5"));
		String storeText = new String(Files.readAllBytes(store.toPath()), "UTF-8");
		// The report leaves the app id 7 and user name in the store, plus a player1 entry of 5.
		assertTrue(storeText, storeText.contains("\"appId\":7") && storeText.contains("\"userName\":\"player1\""));
		assertTrue(storeText.contains("\"player1\":5"));
	}

	@Test
	public void pausedDownloadResumesAtItsOffset() throws Exception {
		byte[] data = data(1000000);
		server.files.put("big.apk", data);
		// A 20 delay per serve slows the 1000000-byte transfer so that the stop lands mid-file.
		server.fileDelay = 20;
		start("big.apk", false);
		MultiDownloadService.stopDownload("big.apk");
		waitFor(() -> events.contains("all"));
		long paused = MultiDownloadService.getDownloadInfoByName("big.apk").position;
		assertEquals(3, state("big.apk"));
		// The pause offset must fall strictly inside the file.
		assertTrue(paused > 0 && paused < data.length);
		// what was already written is blanked: a resume from the offset keeps it, a restart would not
		File file = new File(MyApplication.getDownloadDir(), "big.apk");
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// Overwrites the first paused bytes with zeros in place; mode rw does not truncate the
		// rest.
		raf.write(new byte[(int) paused]);
		raf.close();

		server.fileDelay = 0;
		start("big.apk", false);
		waitFor(() -> events.contains("finish"));

		byte[] got = Files.readAllBytes(file.toPath());
		assertEquals(data.length, got.length);
		// The byte before the offset stays zero, because the payload has no zeros; the byte at the
		// offset and the last byte match, so only the remainder was fetched.
		assertEquals(0, got[(int) paused - 1]);
		assertEquals(data[(int) paused], got[(int) paused]);
		assertEquals(data[data.length - 1], got[data.length - 1]);
	}

	@Test
	public void updateRowWrittenAfterTheServiceStartedDownloadsAndInstalls() throws Exception {
		byte[] data = data(100000);
		server.files.put("com.example.tool.apk", data);
		// The row is written after the service was created in startService, and its state is set
		// before the download is asked for.
		ApkUpadteDB db = ApkUpadteDB.getInstance(app);
		ApkUpdateEntity row = new ApkUpdateEntity(1, "Tool", server.url() + "/files/com.example.tool.apk", 0, 1, 0,
				"100 KB", "com.example.tool");
		row.setVersionname("2.0");
		row.setVersioncode(2L);
		db.insertOrUpdateInfo(row, "updateinfo");
		db.updateState("com.example.tool", "Tool", 2, 0);

		assertTrue(MultiDownloadService.startDownloadUpdate(row.getDownload(), "Tool", "100 KB", "com.example.tool", false));
		// This path reports completion in the database row, not in events, so the wait polls
		// getEntity for state 4.
		waitFor(() -> db.getEntity("com.example.tool").state == 4);

		// The saved name joins the label and the version name, Tool_2.0, under the update download
		// directory on external storage.
		File apk = new File(android.os.Environment.getExternalStorageDirectory(),
				UpdateConstantUpdate.DOWNLOAD_FILE + "/Tool_2.0");
		assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
		assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void downloadStateRules() throws Exception {
		// a failed download counts as paused and can be started again
		start("missing.apk", false);
		// missing.apk is not in server.files, so the fetch fails and the callback reports error.
		waitFor(() -> events.contains("error"));
		assertEquals(3, state("missing.apk"));
		assertEquals(1, MultiDownloadService.getPausedDownload());

		// a finished one is not downloaded again, and once its package is installed it is no longer counted
		server.files.put("game1.apk", data(1000));
		start("game1.apk", false);
		waitFor(() -> events.contains("finish"));
		assertEquals(1, MultiDownloadService.getFinishedDownload());
		events.clear();
		// Starting a finished file again still returns true, but the looper is drained around a
		// 200 ms sleep and no finish may arrive.
		assertTrue(start("game1.apk", false));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(events.contains("finish"));
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.game1";
		// Only the package manager learns of the install, with no broadcast sent, and that alone
		// drops the finished count to 0.
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertEquals(0, MultiDownloadService.getFinishedDownload());
	}

	@Test
	public void callsWhileTheServiceIsStoppedReportNothingStartedAndDoNotThrow() {
		service.destroy();
		assertFalse(start("game1.apk", false));
		assertFalse(MultiDownloadService.startDownloadUpdate("/files/tool.apk", "Tool", "1 KB", "com.example.tool", false));
		// removeAllRecord must also return without throwing while no service exists.
		MultiDownloadService.removeAllRecord();
		// A fresh service, so that stopService destroys a created one and not the one destroyed
		// above.
		service = Robolectric.buildService(MultiDownloadService.class).create();
	}

	@Test
	public void installedGameIsListedAndItsPackageDeletedOnlyWhenTheSettingSaysSo() throws Exception {
		server.files.put("game1.apk", data(1000));
		start("game1.apk", false);
		waitFor(() -> events.contains("finish"));
		File apk = new File(MyApplication.getDownloadDir(), "game1.apk");
		// Sent twice: first with the package absent and the delete setting off, when the APK must
		// stay; then after both change, when it must be gone.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game1"));
		app.sendBroadcast(added);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(apk.exists());
		AppPreferencesUtil.setBooleanPref(app, "removeafterinstall", true);
		// a game of the store, once installed, is also listed under my games
		app.getSharedPreferences("gamestat", 0).edit()
				.putString("statcontent", "[{\"id\":7,\"packageName\":\"com.example.game1\"}]").commit();
		// The label lets the installed game appear by name in the mygame preference.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.game1";
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = "Game One";
		shadowOf(app.getPackageManager()).installPackage(pi);
		app.sendBroadcast(added);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(apk.exists());
		assertTrue(AppPreferencesUtil.getStringPref(app, "mygame", "").contains("Game One"));
	}
}
