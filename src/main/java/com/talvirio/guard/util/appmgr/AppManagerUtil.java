/*
 * Static queries against PackageManager, ActivityManager and StatFs: installed apps, apps asking
 * for network access, running packages with their memory, available memory, and internal storage
 * size and free space. Running processes come from one private helper that turns a null system
 * answer into an empty list. Each process is named by the first package it hosts, or by its
 * process name when it hosts none, so both process-based lists name entries the same way.
 */
package com.talvirio.guard.util.appmgr;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import com.talvirio.guard.util.sysclear.MemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and sizes of the phone's apps, processes, memory and storage.
 */
public class AppManagerUtil {

	/** All installed apps, system apps included. */
	public static List<ApplicationInfo> getInstalledApps(Context context) {
		// Copied into a new list so callers may change it.
		return new ArrayList<ApplicationInfo>(context.getPackageManager().getInstalledApplications(0));
	}

	/** Installed apps that ask for the INTERNET permission. */
	public static ArrayList<ApplicationInfo> getInternetApps(Context context) {
		ArrayList<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (PackageInfo info : packages) {
			// Packages that request no permissions have a null array and are skipped before the
			// inner loop.
			if (info.requestedPermissions == null || info.applicationInfo == null) {
				continue;
			}
			for (String perm : info.requestedPermissions) {
				if (Manifest.permission.INTERNET.equals(perm)) {
					list.add(info.applicationInfo);
					// Stops at the first match, so an app appears once even if the permission is
					// listed twice.
					break;
				}
			}
		}
		return list;
	}

	/** Parses an APK file; null if it cannot be read. */
	public static PackageParser.Package getPackageInfo(String apkPath) {
		try {
			// Any exception while parsing, including a missing or unreadable file, becomes null.
			return new PackageParser().parsePackage(new File(apkPath), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** The packages of the running processes, one entry each, this app left out. */
	public static List<PackageInfo> getRunningApps(Context context) {
		List<PackageInfo> list = new ArrayList<PackageInfo>();
		List<String> names = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		for (ActivityManager.RunningAppProcessInfo process : getProcesses(context)) {
			String pkg = getPackageName(process);
			// names tracks packages already added, so several processes of one app give one entry.
			// Processes whose name is not an installed package end in the catch below and are
			// dropped.
			if (pkg == null || names.contains(pkg) || pkg.equals(context.getPackageName())) {
				continue;
			}
			try {
				list.add(pm.getPackageInfo(pkg, 0));
				names.add(pkg);
			} catch (PackageManager.NameNotFoundException e) {
				// A process without an installed package is not an app.
			}
		}
		return list;
	}

	/** One entry per running process (this app left out), with its dalvik private dirty memory in bytes. */
	public static List<MemInfo> getMemoryInfo(Context context) {
		List<MemInfo> list = new ArrayList<MemInfo>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : getProcesses(context)) {
			String pkg = getPackageName(process);
			if (pkg == null || pkg.equals(context.getPackageName())) {
				continue;
			}
			MemInfo info = new MemInfo();
			info.pid = process.pid;
			info.packageName = pkg;
			try {
				Debug.MemoryInfo[] mem = am.getProcessMemoryInfo(new int[] { process.pid });
				// The value arrives in kilobytes. Multiplying by 1024L gives bytes in long
				// arithmetic, for example 2048 kB gives 2097152 bytes.
				info.dalvikPrivateDirty = mem[0].dalvikPrivateDirty * 1024L;
			} catch (Exception e) {
				// If the query fails, the process is still listed with 0 bytes.
				info.dalvikPrivateDirty = 0;
			}
			list.add(info);
		}
		return list;
	}

	/** Available memory in bytes. */
	public static long getAvailMem(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/** Size of the phone's internal storage (/data) in bytes. */
	public static long getPhoneMemTotal() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Long getters keep the product from overflowing: 4,000,000 blocks of 4096 bytes is
		// 16,384,000,000, beyond int range.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	/** Free bytes of the phone's internal storage (/data). */
	public static long getPhoneMemFree() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Available blocks are those usable by ordinary apps, which can be fewer than all free
		// blocks.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	private static List<ActivityManager.RunningAppProcessInfo> getProcesses(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		return processes != null ? processes : new ArrayList<ActivityManager.RunningAppProcessInfo>();
	}

	private static String getPackageName(ActivityManager.RunningAppProcessInfo process) {
		if (process.pkgList != null && process.pkgList.length > 0) {
			return process.pkgList[0];
		}
		return process.processName;
	}
}
