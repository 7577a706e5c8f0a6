/*
 * Builds the device the check-area tests run on. User apps with cache sizes and permissions go
 * into Robolectric's shadow PackageManager, boot receivers go in with BOOT_COMPLETED filters, and
 * processes go onto RootDevice. reset must come first in each test: it wipes RootDevice, clears
 * the GuardService flags and nulls the app's singletons, then re-inits SysClearManager and
 * NetTrafficManager against the fresh state. waitFor lets work posted to the main looper, or done
 * on other threads, finish before a test asserts.
 */
package com.talvirio.guard.ui.sysclear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficManager;
import com.talvirio.guard.ui.perm.PermManager;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.checkshot.CheckManger;
import com.talvirio.guard.util.setting.SettingManager;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.sysclear.SysClearManager;

/** The check area's tests' phone: user apps, their caches and boot receivers, processes and root. */
public class Phone {

	/**
	 * Every helper registers through this application's PackageManager, so all of them share one
	 * package list per test.
	 */
	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user app with the given cache size (bytes) and requested permissions. */
	public static PackageInfo install(String pkg, long cache, String... perms) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = pkg;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// When no perms are passed, varargs gives an empty array here, not null.
		info.requestedPermissions = perms;
		// The cache size travels with the stats. In SysClearTest an app installed with 0 is left
		// out of the cache list.
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cache;
		shadowOf(app().getPackageManager()).addPackage(info, stats);
		return info;
	}

	public static void bootReceiver(PackageInfo info, String cls) {
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = info.packageName;
		receiver.name = cls;
		receiver.applicationInfo = info.applicationInfo;
		shadowOf(app().getPackageManager()).addOrUpdateReceiver(receiver);
		// The component name must match the receiver added just above, so that a query for
		// BOOT_COMPLETED receivers resolves to it.
		shadowOf(app().getPackageManager()).addIntentFilterForReceiver(
				new ComponentName(info.packageName, cls), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
	}

	/** Runs one process per package on the stand-in phone, pid 1001, 1002..., 2 MB of memory each. */
	public static void run(String... pkgs) throws Exception {
		for (int i = 0; i < pkgs.length; i++) {
			// Pids follow the argument order, so run("a", "b") gives a pid 1001 and b pid 1002. A
			// test that adds a process by hand picks the next free pid, as SysClearTest does with
			// 1003.
			RootDevice.run(1001 + i, pkgs[i], 2048);
		}
	}

	/**
	 * A fresh stand-in phone and fresh app singletons; with root, GuardService finds it through su
	 * as on the phone.
	 */
	public static void reset(boolean root) throws Exception {
		RootDevice.reset();
		// The device directory is created again after the wipe, so later RootDevice.file paths
		// have a root to live under.
		RootDevice.dir().mkdirs();
		// Both flags are cleared before the service is created, so root state from an earlier test
		// does not carry over. Without root they stay false.
		ReflectionHelpers.setStaticField(GuardService.class, "sRootAlive", false);
		ReflectionHelpers.setStaticField(GuardService.class, "sServiceAlive", false);
		if (root) {
			// Only create() is run; the service is neither started nor bound.
			Robolectric.buildService(GuardService.class).create();
		}
		// Singletons are nulled by field name, so renaming any of these static fields makes reset
		// throw at run time rather than fail to compile.
		for (Class<?> c : new Class<?>[] { SysClearManager.class, NetTrafficManager.class }) {
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		}
		for (Class<?> c : new Class<?>[] { SettingManager.class, CheckManger.class, ApkUpadteDB.class }) {
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		}
		ReflectionHelpers.setStaticField(PermManager.class, "instance", null);
		// what MainActivity does when it starts
		SysClearManager.init(app());
		NetTrafficManager.init(app());
	}

	public static String device(String name) {
		try {
			File f = RootDevice.file(name);
			// A file that does not exist reads as empty text instead of failing. Bytes are decoded
			// with the platform charset.
			return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		} catch (java.io.IOException e) {
			// The exception is wrapped unchecked, so device() can be called inside a waitFor
			// condition.
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		// At most 400 rounds. Each round advances the looper by 50 ms and then sleeps 50 ms of
		// real time, so a timeout takes 20 s on both clocks.
		for (int i = 0; i < 400; i++) {
			// Idling runs the tasks due on the main looper, including results posted back from
			// background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			// The real sleep gives threads outside the looper time to post their results.
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
