/*
 * Keeps an in-memory map from package name to an eight-character permission string, with one
 * character per TYPE_ index. The map is loaded from the forbid table when the singleton is built,
 * and each change is written back through ApplicationForbidDB. getPermission answers PERM_TRUST
 * for packages on a fixed trust list, and PERM_ALLOWED when no string or position exists.
 * setPermission also pushes the new string to FoxGuardSync, and checkSync asks that provider for a
 * sync on a background thread when the database flags one. The nested receiver keeps the map in
 * step with package installs and removals.
 */
package com.talvirio.guard.ui.perm;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvirio.guard.R;
import com.talvirio.guard.database.notificationmgr.ApplicationForbidDB;
import com.talvirio.guard.database.notificationmgr.FoxGuardSync;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.setting.SettingManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PermManager {

	/**
	 * Created on the first getInstance call; the Context passed then is the one the instance keeps
	 * and uses for all later database and provider work.
	 */
	private static PermManager instance;
	public static PermManager getInstance(Context context) {
		if (instance == null) { instance = new PermManager(context); }
		return instance;
	}
	
	/**
	 * Position i of each string holds the PERM_ character for type i. The strings are eight
	 * characters, one more than TYPE_MAX. DEFAULT_USER_PERM allows notifications and sets every
	 * other type to notify.
	 */
	public static final String DEFAULT_TRUST_PERM = "tttttttt";
	public static final String DEFAULT_USER_PERM = "annnnnnn";
	public static final String DEFAULT_SYS_PERM = "taaaaaaa";
	public static final String FORBID_USER_PERM = "afffffff";
	public static final char PERM_TRUST = 't';
	public static final char PERM_ALLOWED = 'a';
	public static final char PERM_NOTIFY = 'n';
	public static final char PERM_FORBID = 'f';

	/**
	 * TYPE_MIN and TYPE_MAX are exclusive bounds, so setPermission accepts only types 0 to 6.
	 */
	public static final int TYPE_MIN = -1;
	public static final int TYPE_NOTIFICATION = 0;		// 通知
	public static final int TYPE_SMS = 1;				// 短信
	public static final int TYPE_CONTACTS = 2;			// 联系人
	public static final int TYPE_CALL = 3;				// 电话
	public static final int TYPE_LOCAL_NUMBER = 4;		// 本机号码
	public static final int TYPE_LOCATION = 5;			// 定位
	public static final int TYPE_SEND_SMS = 6;			// 发送短信
	public static final int TYPE_MAX = 7;

	/**
	 * Filled by init and by each setter. Read by getPermission, hasPackage,
	 * getPackageByProcessName and getPermSummary.
	 */
	private HashMap<String, String> permMap;
	private ApplicationForbidDB mApplicationForbidDB;
	/**
	 * Built on the first isTrustApp call and not changed afterwards.
	 */
	private static HashSet<String> trustApps;
	
	private PermManager(Context context) {
		permMap = new HashMap<String, String>();
		mApplicationForbidDB = ApplicationForbidDB.getInstance(context);
		this.context = context;
		init();
	}
	
	private Context context;
	/**
	 * A sync is requested only when the database flag is set and the FoxGuardSync forbid provider
	 * can be acquired; otherwise the flag stays set and a later call tries again. The flag is
	 * cleared as soon as the thread starts, before its query has finished.
	 */
	public void checkSync() {
		ContentResolver resolver = context.getContentResolver();
		if (!mApplicationForbidDB.checkNeedSync())   // 查看被禁应用数据库是否需要同步 
			return;
		if (resolver.acquireProvider(FoxGuardSync.CONTENT_URI_FORBID) == null) 
			return;
		new Thread(new RequestSyncRunnable()).start();
		mApplicationForbidDB.setNeedSync(false);
	}
	
	/**
	 * The query's cursor is neither read nor kept; the query is made only for what the provider
	 * does when it receives it.
	 */
	class RequestSyncRunnable implements Runnable{
		public void run() {
			ContentResolver resolver = context.getContentResolver();
			resolver.query(
				FoxGuardSync.CONTENT_URI_SYNC_REQUEST, 
				null, null, null, null);
		}
	}
		
	/**
	 * Copies each row with a non-null package and perm into permMap. If a package appears in more
	 * than one row, the row read last wins. Runs once, from the constructor.
	 */
	private void init() {
		SQLiteDatabase db = mApplicationForbidDB.getDatabase();
		String[] selectString = new String[] { "package", "perm" };
		Cursor c = db.query("forbid", selectString, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String pkg = c.getString(0);
					String perm = c.getString(1);
					if (pkg != null && perm != null)
						permMap.put(pkg, perm);
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	
	public boolean hasPackage(String pkg) {
		return permMap.get(pkg) != null;
	}
	
	/**
	 * Cuts the last dot-separated segment off until a known package is found. For "com.a.b.c" with
	 * "com.a.b" in the map, it tries "com.a.b.c", then returns "com.a.b". If nothing matches, the
	 * full process name is returned rather than null; a null name gives null.
	 */
	public String getPackageByProcessName(String processName) {
		if (processName != null) {
			String subString = processName;
			int index;
			do {
				if (permMap.get(subString) != null)
					return subString;
				// 46 is the char code of '.'. An index of 0 (leading dot) or -1 (no dot) ends the
				// loop.
				index = subString.lastIndexOf(46);
				if (index > 0)
					subString = subString.substring(0, index);
			} while (index > 0);
			subString = processName;
			return subString;
		}
		return null;
	}
	
	/**
	 * Trusted packages report PERM_TRUST whatever the map holds. Unknown packages, and types
	 * outside the stored string, fall back to PERM_ALLOWED.
	 */
	public char getPermission(String pkg, int type) {
		if (isTrustApp(pkg)) {
			return PERM_TRUST;
		} else {
			char c = PERM_ALLOWED;
			String permString = permMap.get(pkg);
			if (permString != null && type >= 0 && type < permString.length())
				c = permString.charAt(type);
			return c;
		}
	}
	
	/**
	 * An unknown package starts from DEFAULT_USER_PERM, so setting type 1 to 'f' stores
	 * "afnnnnnn". The result goes to the map, then the local database, then FoxGuardSync.
	 */
	public void setPermission(String pkg, int type, char permission) {
		if (type <= TYPE_MIN || type >= TYPE_MAX) {
			return ;
		}
		String permString = permMap.get(pkg);
		if (permString == null)
			permString = DEFAULT_USER_PERM;
		char[] permArray = permString.toCharArray();
		permArray[type] = permission;
		String newPermString = String.valueOf(permArray);
		permMap.put(pkg, newPermString);
		mApplicationForbidDB.set(pkg, newPermString);
		FoxGuardSync.update(context, pkg, newPermString);
	}
	
	/**
	 * Trusted packages are never stored here, so they keep being answered from the trust list.
	 * Unlike setPermission, this write is not sent to FoxGuardSync.
	 */
	protected void addPermission(String pkg, String perm) {
		if (pkg == null || perm == null || isTrustApp(pkg))
			return;
		permMap.put(pkg, perm);
		mApplicationForbidDB.set(pkg, perm);
	}
	
	/**
	 * Drops the package from both the map and the database; nothing is sent to FoxGuardSync.
	 */
	protected void removePemission(String pkg) {
		permMap.remove(pkg);
		mApplicationForbidDB.delete(pkg);
	}
	
	/**
	 * Keeps the notification character and forbids the rest, so "annnnnnn" becomes "afffffff".
	 * Packages not in the map are left alone, and the change is not sent to FoxGuardSync.
	 */
	public void forbidAllPerms(String pkg) {
		String permString = permMap.get(pkg);
		if (permString != null) {
			String newPermString = String.valueOf(permString.charAt(TYPE_NOTIFICATION)) 
					+ FORBID_USER_PERM.substring(TYPE_SMS);
			permMap.put(pkg, newPermString);
			mApplicationForbidDB.set(pkg, newPermString);
		}
	}
	
	/**
	 * Stores a string that came from the remote side without sending it back to FoxGuardSync and
	 * without the trust check that addPermission makes.
	 */
	public void setPermissionByRemoteSync(String pkg, String perm) {
		if (pkg == null || perm == null) {
			return;
		}
		permMap.put(pkg, perm);
		mApplicationForbidDB.set(pkg, perm);
	}
	
	public static boolean isTrustApp(String pkg) {
		if (trustApps == null) {
			trustApps = new HashSet<String>();
			trustApps.add("android"); 							// system
			trustApps.add("system_server"); 
			trustApps.add("com.android.mms"); 
			trustApps.add("com.android.phone"); 
			trustApps.add("com.android.contacts"); 
			trustApps.add("com.android.settings"); 				// settings
			trustApps.add("com.android.providers.settings"); 	// settings
			trustApps.add("com.android.systemui"); 				// systemui
			trustApps.add("com.talvirio.perm"); 
			trustApps.add("com.talvirio.guard"); 
		}
		return trustApps.contains(pkg);
	}
	
	/**
	 * Counts packages with at least one PERM_NOTIFY among types 1 to 6; index 0 and index 7 are
	 * ignored. "afnfffff" counts and "afffffff" does not. The count is shown only when the service
	 * is alive and setting "2" is on.
	 */
	public String getPermSummary(Context context) {
		if (!GuardService.isServiceAlive())
			return context.getString(R.string.perm_no_root);
		
		SettingManager settingManager = SettingManager.getInstance(context);
		if (settingManager.getSettingFromName("2")) {
			int count = 0;
			Iterator<String> iterator = permMap.values().iterator();
			while(iterator.hasNext()) {
				String perms = iterator.next();
				String subString = perms.substring(TYPE_SMS, TYPE_MAX);
				if (subString.indexOf(PERM_NOTIFY) >= 0) {
					count++;
				}
			}
			return String.format(context.getString(R.string.perm_summary), count);
		} else {
			return context.getString(R.string.perm_closed);
		}
	}
	
	public String getNotificationSummary(Context context) {
		if (!GuardService.isServiceAlive())
			return context.getString(R.string.perm_notification_no_root);
		
		// The count comes from NotificationInterceptorDB, not from permMap.
		int count = NotificationInterceptorDB.getInstance(context).getCount();
		return String.format(context.getString(R.string.perm_notification_summary), count);
	}
	
	public static class PackageInstallerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PermManager permManager = PermManager.getInstance(context);
			String pkg = intent.getData().getSchemeSpecificPart();
			// A newly added untrusted package gets DEFAULT_USER_PERM. Adding or removing
			// com.talvirio.perm turns the FoxGuardSync component on or off.
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				if (pkg != null && pkg.length() > 0) {
					if (!isTrustApp(pkg)) {
						permManager.addPermission(pkg, DEFAULT_USER_PERM);
					}
				}
				if (pkg.equals("com.talvirio.perm")){//插入   启动组件
					FoxGuardSync.setEnabled(true);
				}
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				if (pkg != null && pkg.length() > 0) {
					if (!isTrustApp(pkg)) {
						permManager.removePemission(pkg);
					}
					if (pkg.equals("com.talvirio.perm")) {//移除了应用
						FoxGuardSync.setEnabled(false);
					}
					// A removal also clears the package's update record and signals the
					// CheckshotObserver three times, even for trusted packages.
					ApkUpadteDB.getInstance(context).deleteUninstallDataInfo(pkg);
					CheckshotObserver.getInstance(context).onChange(3);
					CheckshotObserver.getInstance(context).onChange(6);
					CheckshotObserver.getInstance(context).onChange(4);
				}
			}
		}
		
	}
}
