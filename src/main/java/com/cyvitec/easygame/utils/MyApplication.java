/*
 * Process-wide helpers for the game center: a lazily made singleton that holds the channel id and
 * open activities, lookup of resource ids by name through reflection, and helpers that place APKs
 * in a fixed download folder, install them, check installs and add a launcher shortcut.
 */
package com.cyvitec.easygame.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;


import com.cyvitec.easygame.MainActivity;
import com.talvirio.guard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 游戏中心的全局数据与工具：渠道号、按名字查资源、下载目录、安装与快捷方式。
 */
public class MyApplication {
	public static String CHANNEL_ID = "";
	/** getNewId looks resources up by name in this class; the service sets it again when it starts. */
	public static String JAR_PACKAGE_NAME = "com.talvirio.guard.R";
	public static int width;

	private static MyApplication instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/** The channel comes from the manifest's meta-data CHANNEL_ID. */
	public void getChannelId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data value turns the id into the text null, because String.valueOf
			// maps a null object to that string. A missing meta-data bundle throws, is caught, and
			// leaves the id unchanged.
			CHANNEL_ID = String.valueOf(ai.metaData.get("CHANNEL_ID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** The id of the resource of this type and name, 0 when there is none. */
	public static Integer getNewId(String type, String name) {
		try {
			// Reads a static field of the nested class, e.g. type drawable and name foo reads
			// field foo of JAR_PACKAGE_NAME plus $drawable; any miss returns 0, which Android
			// never uses as a resource id.
			return Class.forName(JAR_PACKAGE_NAME + "$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static File getDownloadDir() {
		return new File(Environment.getExternalStorageDirectory(), "easygame/download");
	}

	public static void createMyGameShortCut(Context context) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.easygame_app_name));
		// duplicate false asks the launcher not to add a second shortcut when one already exists.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.easygame_icon));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, MainActivity.class));
		context.sendBroadcast(shortcut);
	}

	public static void deleteApk(String downloadName) {
		new File(getDownloadDir(), downloadName).delete();
	}

	public static boolean judgeInstalled(String pkg, Context context) {
		try {
			// Any failure, not just a missing package, is reported as not installed.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void startInstall(String downloadName, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start from a non-activity context such as a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(getDownloadDir(), downloadName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** The package this game center runs in. */
	public static String getRunningPkgName(Context context) {
		return context.getPackageName();
	}
}
