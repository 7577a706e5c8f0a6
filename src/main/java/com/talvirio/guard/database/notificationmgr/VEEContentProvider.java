/*
 * Answers permission checks from other processes through query. selectionArgs carry a process name
 * and a numeric permission type, and query returns null to allow or an EmptyCursor to deny. A
 * decision stored in PermManager is used directly. An unset one is taken from a two-second
 * in-memory answer cache or, failing that, from a dialog. delete and insert write straight to the
 * table named by the single path segment, update only forwards "forbid" rows to PermManager, and a
 * "sync-request" path starts FoxGuardSync instead of a check. onCreate fills every collaborator
 * field and the static instance.
 */
package com.talvirio.guard.database.notificationmgr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.talvirio.guard.ui.perm.DialogManager;
import com.talvirio.guard.ui.perm.PermDialog;
import com.talvirio.guard.ui.perm.PermManager;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.setting.SettingManager;

import java.util.HashMap;
import java.util.List;

public class VEEContentProvider extends ContentProvider {

	/**
	 * Serializes the unset-permission path, so a request that waits here sees the answer cached by
	 * the dialog shown for an earlier request with the same package and type.
	 */
	private Object mLock = new Object();
	/**
	 * Null until the framework calls onCreate on this provider.
	 */
	static private VEEContentProvider instance;
	private SQLiteDatabase mSQLiteDatabase;
	private PermManager mPermChecker;
	/**
	 * Maps "pkg:type", e.g. "com.example:3", to the last dialog answer; each entry is removed
	 * REQUEST_RESULT_CACHE_TIME after it is added.
	 */
	private HashMap<String, Boolean> requestInfoMap;
	private DialogManager dialogManager;
	private SettingManager settingManager;

	public static VEEContentProvider getInstance() {
		return instance;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// -1 tells callers the URI did not have exactly one path segment, which separates it from
		// a delete that matched zero rows.
		int count = -1;
		List<String> parts = uri.getPathSegments();

		if (parts.size() != 1) {
			return count;
		}

		String tbl = parts.get(0);
		count = mSQLiteDatabase.delete(tbl, selection, selectionArgs);
		// Observers are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> parts = uri.getPathSegments();

		if (parts.size() != 1) {
			// A malformed URI is handed back unchanged, and a valid one also comes back without a
			// row id, so the caller cannot tell whether the insert happened.
			return uri;
		}

		String tbl = parts.get(0);
		mSQLiteDatabase.insert(tbl, null, values);
		getContext().getContentResolver().notifyChange(uri, null);

		return uri;
	}

	@Override
	public boolean onCreate() {
		instance = this;
		mPermChecker = PermManager.getInstance(getContext());
		mSQLiteDatabase = ApplicationForbidDB.getInstance(getContext())
				.getDatabase();
		requestInfoMap = new HashMap<String, Boolean>();
		dialogManager = DialogManager.getInstance(getContext());
		settingManager = SettingManager.getInstance(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		// 向业务端发送权限数据请求
		if ("sync-request".equals(uri.getPathSegments().get(0))) {
			FoxGuardSync.doSync(getContext());
			return null;
		} else {
			// 判断权限代理模块是否开启
			boolean bProxyEnabled = settingManager.getSettingFromName("2");
			// While setting "2" is off every check returns null, which callers read as allowed.
			if (!bProxyEnabled) {
				return null;
			}

			// Both the process name and the type are required; with fewer arguments the check
			// returns null, meaning allowed.
			if (selectionArgs == null || selectionArgs.length <= 1)
				return null;

			boolean bAllowed = true;
			String processName = selectionArgs[0];
			String pkg = mPermChecker.getPackageByProcessName(processName);
			// A non-numeric type throws NumberFormatException out of query.
			int type = Integer.parseInt(selectionArgs[1]);
			char perm = mPermChecker.getPermission(pkg, type);

			switch (perm) {
			// allow
			case PermManager.PERM_TRUST:
			case PermManager.PERM_ALLOWED:
				bAllowed = true;
				break;
			// forbid
			case PermManager.PERM_FORBID:
				bAllowed = false;
				break;
			// unset
			case PermManager.PERM_NOTIFY:
				// Inside the lock the cache is checked first, so a request queued behind an open
				// dialog reuses its answer instead of opening a second one.
				synchronized (mLock) {
					boolean bFind = hasRequestInfo(pkg, type);
					if (bFind) {
						bAllowed = getRequestInfo(pkg, type);
					} else {
						// The permission is read again because a request that held the lock before
						// may have saved a dialog result in the meantime.
						int perm_now = mPermChecker.getPermission(pkg, type);
						switch (perm_now) {
						// allow
						case PermManager.PERM_TRUST:
						case PermManager.PERM_ALLOWED:
							bAllowed = true;
							break;
						// forbid
						case PermManager.PERM_FORBID:
							bAllowed = false;
							break;
						// unset
						case PermManager.PERM_NOTIFY:
							Log.d("jdoe", "firstRequest " + pkg);
							PermDialog.Result result = queryRequest(pkg, type);
							// Only when the user asked to save is the answer written back;
							// otherwise it lives just two seconds in requestInfoMap.
							if (result.bSave) {
								mPermChecker
										.setPermission(
												pkg,
												type,
												result.bYes ? PermManager.PERM_ALLOWED
														: PermManager.PERM_FORBID);
							}
							bAllowed = result.bYes;
							break;

						default:
							break;
						}
					}
				}
				break;

			default:
				break;
			}

			// Permission values with no case keep bAllowed true, so they also yield null, meaning
			// allowed.
			cursor = bAllowed ? null : new EmptyCursor();
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		List<String> parts = uri.getPathSegments();

		if (parts.size() != 1) {
			return 0;
		}

		String tbl = parts.get(0);
		// Rows for any other table are ignored, and update always reports 0 rows.
		if (tbl.equals("forbid")) {
			String pkg = (String) values.get("package");
			String perm = (String) values.get("perm");
			mPermChecker.setPermissionByRemoteSync(pkg, perm);
		}
		return 0;
	}

	/**
	 * 2 * 1000 = 2000 ms that a dialog answer stays cached.
	 */
	private static final int REQUEST_RESULT_CACHE_TIME = 2 * 1000;

	private boolean getRequestInfo(String pkg, int permType) {
		synchronized (requestInfoMap) {
			StringBuilder key = new StringBuilder();
			key.append(pkg).append(":").append(permType);
			// Unboxing a missing entry throws, so callers check hasRequestInfo first under mLock,
			// as query does.
			return requestInfoMap.get(key.toString());
		}
	}

	private boolean hasRequestInfo(String pkg, int permType) {
		synchronized (requestInfoMap) {
			StringBuilder key = new StringBuilder();
			key.append(pkg).append(":").append(permType);
			return requestInfoMap.containsKey(key.toString());
		}
	}

	private void addRequestInfo(String pkg, int permType, boolean bAllowed) {
		synchronized (requestInfoMap) {
			StringBuilder key = new StringBuilder();
			key.append(pkg).append(":").append(permType);
			requestInfoMap.put(key.toString(), bAllowed);
		}
	}

	private void deleteRequestInfo(String pkg, int permType) {
		synchronized (requestInfoMap) {
			StringBuilder key = new StringBuilder();
			key.append(pkg).append(":").append(permType);
			requestInfoMap.remove(key.toString());
		}
	}

	private PermDialog.Result queryRequest(String pkg, int type) {
		Log.d("jdoe", "queryRequest pkg=" + pkg + " type=" + type);
		// query waits for this result while still holding mLock.
		PermDialog.Result result = dialogManager.showDialogForResult(pkg, type);
		addRequestInfo(pkg, type, result.bYes);
		handler.postDelayed(new DeleteRequestInfoRunnable(pkg, type),
				REQUEST_RESULT_CACHE_TIME);
		return result;
	}

	/**
	 * Built with no Looper argument, it posts the delayed cache removals to the thread that
	 * constructs the provider.
	 */
	private Handler handler = new Handler();

	class DeleteRequestInfoRunnable implements Runnable {

		String pkg;
		int type;

		public DeleteRequestInfoRunnable(String pkg, int type) {
			this.pkg = pkg;
			this.type = type;
		}

		@Override
		public void run() {
			deleteRequestInfo(pkg, type);
		}
	}

}
