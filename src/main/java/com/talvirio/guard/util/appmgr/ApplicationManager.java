/*
 * Wraps AppManagerUtil for the clean and check screens. killBackgroundProcesses kills every
 * process of a package and adds their memory to a running total, which getMemoryRelease formats.
 * getPermissionAppList groups user apps by the sensitive permissions they request. The total lives
 * in this instance, so the same object must be used across a whole clean for the released figure
 * to add up.
 */
package com.talvirio.guard.util.appmgr;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.sysclear.MemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Running apps and their kill for the phone clean, and the user apps that ask for sensitive
 * permissions for the full check.
 */
public class ApplicationManager {

	/** 敏感权限，顺序与 R.array.checkshot_perm_groups 一致 */
	public static final String[] PERMISSIONS = { Manifest.permission.READ_SMS,
			Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.SEND_SMS };

	private Context mContext;
	private long mRelease = 0;

	public ApplicationManager(Context context, Handler handler) {
		mContext = context;
	}

	public List<PackageInfo> getRunningApps() {
		return AppManagerUtil.getRunningApps(mContext);
	}

	/** 结束应用的进程：有root时按pid结束，否则交给系统结束后台进程 */
	public void killBackgroundProcesses(String pkg) {
		// With root, each matching pid is killed one by one. Without root, one system call is made
		// per package, and it only reaches background processes.
		boolean root = GuardService.isFoxRootServiceAlive();
		for (MemInfo info : AppManagerUtil.getMemoryInfo(mContext)) {
			if (info.packageName.equals(pkg)) {
				// The memory comes from the snapshot taken before the kill, so the total is what
				// those processes held at that moment.
				mRelease += info.dalvikPrivateDirty;
				if (root) {
					NativeManager.exec("kill " + info.pid, true);
				}
			}
		}
		if (!root) {
			((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
					.killBackgroundProcesses(pkg);
		}
	}

	/** 已结束进程占用的内存 */
	public String getMemoryRelease() {
		return ByteUtil.format(mRelease);
	}

	/** 每个敏感权限一组，组内是申请该权限的用户应用 */
	public ArrayList<List<PackageInfo>> getPermissionAppList() {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		ArrayList<List<PackageInfo>> list = new ArrayList<List<PackageInfo>>();
		// One group per entry of PERMISSIONS, in the same order, so group i lines up with label i
		// of the resource array. A permission that no app requests still gets an empty group.
		for (String perm : PERMISSIONS) {
			List<PackageInfo> group = new ArrayList<PackageInfo>();
			for (PackageInfo info : packages) {
				// System apps and this app are left out. An app requesting several of the
				// permissions appears in several groups.
				if (info.requestedPermissions != null && info.applicationInfo != null
						&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
						&& !info.packageName.equals(mContext.getPackageName())
						&& Arrays.asList(info.requestedPermissions).contains(perm)) {
					group.add(info);
				}
			}
			list.add(group);
		}
		return list;
	}
}
