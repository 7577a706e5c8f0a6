/*
 * Builds all three lists once in the constructor from the boot-completed receivers, disabled ones
 * included, of apps that are neither system apps nor this app. Receivers are first folded per
 * package into one allowed flag, in discovery order. Each package is then wrapped in a one-entry
 * map under that flag and put in the allowed or the forbidden list. The getters return these lists
 * themselves, so later changes to component states show only in a new instance.
 */
package com.talvirio.guard.util.appmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * User apps with a boot receiver. An app starts at boot while one of its boot receivers is not
 * disabled; each list entry maps that state to the app's package.
 */
public class BootReceiverManager {

	private ArrayList<HashMap<Boolean, PackageInfo>> mBootList = new ArrayList<HashMap<Boolean, PackageInfo>>();
	private ArrayList<HashMap<Boolean, PackageInfo>> mForbidList = new ArrayList<HashMap<Boolean, PackageInfo>>();
	private List<ComponentInfo> mAutoList = new ArrayList<ComponentInfo>();

	public BootReceiverManager(Context context) {
		PackageManager pm = context.getPackageManager();
		LinkedHashMap<String, Boolean> apps = new LinkedHashMap<String, Boolean>();
		List<ResolveInfo> list = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED),
				PackageManager.GET_DISABLED_COMPONENTS);
		for (ResolveInfo r : list) {
			ActivityInfo ci = r.activityInfo;
			if (ci.packageName.equals(context.getPackageName())
					|| (ci.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			boolean enabled = pm.getComponentEnabledSetting(new ComponentName(ci.packageName, ci.name))
					!= PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			if (enabled) {
				mAutoList.add(ci);
			}
			// A package stays allowed once any of its receivers is enabled. Enabled then disabled
			// gives true OR false, still true; disabled then enabled turns false into true.
			apps.put(ci.packageName, enabled || Boolean.TRUE.equals(apps.get(ci.packageName)));
		}
		for (Map.Entry<String, Boolean> app : apps.entrySet()) {
			// The package lookup fails if the app was removed between the query and this call, and
			// that app is then left out of both lists.
			try {
				HashMap<Boolean, PackageInfo> map = new HashMap<Boolean, PackageInfo>();
				map.put(app.getValue(), pm.getPackageInfo(app.getKey(), 0));
				(app.getValue() ? mBootList : mForbidList).add(map);
			} catch (PackageManager.NameNotFoundException e) {
				// 已卸载
			}
		}
	}

	/** 允许开机启动的应用，键为 true */
	public ArrayList<HashMap<Boolean, PackageInfo>> getBootReceivers() {
		return mBootList;
	}

	/** 已禁止开机启动的应用，键为 false */
	public ArrayList<HashMap<Boolean, PackageInfo>> getFobidReceivers() {
		return mForbidList;
	}

	/** 允许中的开机接收器 */
	public List<ComponentInfo> getBootReceiversAuto() {
		return mAutoList;
	}
}
