/*
 * Finds installed games that the store holds at a higher version. A worker thread walks the store
 * list, compares each game with its installed version code and posts the matches to the caller's
 * handler as message 1024.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.vee.easyplay.bean.rom.Application;
import com.vee.easyplay.service.EasyPlayService;

import java.util.ArrayList;
import java.util.List;

/** 已安装游戏的更新：商店里版本更高的游戏列表，以消息 1024 送回。 */
public class AppUpdateUtil {
	public static final int UPDATE_LIST = 1024;
	private Context mContext;

	public AppUpdateUtil(Context context) {
		mContext = context;
	}

	public void getData(final Handler handler) {
		new Thread() {
			public void run() {
				List<Application> updates = new ArrayList<Application>();
				try {
					for (Application app : EasyPlayService.getEasyPlayService().getApplications(-1, 0)) {
						try {
							PackageInfo pi = mContext.getPackageManager().getPackageInfo(app.getPackageName(), 0);
							// For example, installed 3 and store 5 adds the game; equal or newer
							// installs are skipped, as are games not installed, whose lookup
							// throws.
							if (pi.versionCode < app.getVersionCode()) {
								updates.add(app);
							}
						} catch (Exception notInstalled) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.obtainMessage(UPDATE_LIST, updates).sendToTarget();
			}
		}.start();
	}
}
