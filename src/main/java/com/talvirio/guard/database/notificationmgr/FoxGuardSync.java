/*
 * Mirrors the local permission rows into the companion app's provider. doSync walks every row of
 * the forbid table and sends each one through update, which does nothing while pushing is off.
 */
package com.talvirio.guard.database.notificationmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Pushes the permission strings to the permission companion app com.talvirio.perm, whose
 * provider takes them as an update of its "forbid" table (the same form VEEContentProvider takes
 * from it). Pushing is on while the companion is installed.
 */
public class FoxGuardSync {

	/** 伴侣应用的权限表 */
	public static final Uri CONTENT_URI_FORBID = Uri.parse("content://com.talvirio.perm/forbid");
	/** 本应用 VEEContentProvider 的同步请求 */
	public static final Uri CONTENT_URI_SYNC_REQUEST = Uri.parse("content://com.talvirio.guard.sbarinterp/sync-request");

	/**
	 * Null means not yet decided; the first isEnabled call fills it by checking whether the
	 * companion's provider resolves, and setEnabled overrides that.
	 */
	private static Boolean sEnabled;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	private static boolean isEnabled(Context context) {
		if (sEnabled == null) {
			// The check runs once per process, so a companion installed later is not seen unless
			// setEnabled is called.
			sEnabled = context.getPackageManager().resolveContentProvider(
					CONTENT_URI_FORBID.getAuthority(), 0) != null;
		}
		return sEnabled;
	}

	public static void update(Context context, String pkg, String perm) {
		if (!isEnabled(context)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("package", pkg);
		values.put("perm", perm);
		context.getContentResolver().update(CONTENT_URI_FORBID, values, null, null);
	}

	/** 把全部权限推送给伴侣应用 */
	public static void doSync(Context context) {
		Cursor c = ApplicationForbidDB.getInstance(context).getDatabase().query("forbid",
				new String[] { "package", "perm" }, null, null, null, null, null);
		while (c.moveToNext()) {
			update(context, c.getString(0), c.getString(1));
		}
		c.close();
	}
}
