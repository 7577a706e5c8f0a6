/*
 * Builds an in-memory list of installed apps, asks a server which of them have updates, and saves
 * those into ApkUpadteDB's updateinfo table. initNativeData must run first: it sets dbManger and
 * fills updateData. It then calls initUpdateData, which starts the check only when the list is
 * non-empty and the network is up. getUpdateInfo runs on a background thread, changing the shared
 * updateData list and writing rows. After the last server entry it calls sendFinish, which may
 * post a notification and signals CheckshotObserver.
 */
package com.talvirio.guard.util.appmgr.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talvirio.guard.R;
import com.talvirio.guard.bean.v1_5.AppsUpdateInfo;
import com.talvirio.guard.service.FoxGuardService;
import com.talvirio.guard.ui.appmgr.ApksMgrUpdate;
import com.talvirio.guard.util.CanvasMethod;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

import java.util.ArrayList;
import java.util.List;

public class ApkUpdateList {

	private Context context;
	private ApkUpadteDB dbManger;

	private List<ApkUpdateEntity> updateData;

	private static final int GET_UPDATE = 3;
	private static final int GET_UPDATE_FINISH = GET_UPDATE + 1;
	private static final int GET_UPDATE_ERROR = GET_UPDATE + 2;

	public ApkUpdateList(Context context) {
		super();
		this.context = context;
	}

	public void initNativeData() {

		dbManger = ApkUpadteDB.getInstance(context);
		
		if (updateData == null) {
			updateData = new ArrayList<ApkUpdateEntity>();
		} else
			updateData.clear();
		
		
		List<ApplicationInfo> list = AppManagerUtil.getInstalledApps(context);
		
		if(list == null || list.size() == 0){
			DataMethod.showShortToast(R.string.appmgr_update_noakp, context);
			return;
		}
		
		
		PackageManager mPm = context.getPackageManager();
		for(ApplicationInfo mInfo : list){
			ApkUpdateEntity item = new ApkUpdateEntity();
			item.icon = CanvasMethod.scaleDrawable( mInfo.loadIcon(mPm));
			item.setPkgname(mInfo.packageName);
			item.setName(mInfo.loadLabel(mPm).toString());
			item.oldsize = "";
			// If the package lookup fails, oldVerName and the version code stay null, and the null
			// code is what the server check receives.
			try {
				item.oldVerName = mPm.getPackageInfo(mInfo.packageName, 0).versionName;
				item.setVersioncode((long) mPm.getPackageInfo(mInfo.packageName, 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Only system apps that were never updated count as system; an updated system app is
			// classed as a regular app.
			if((mInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0    // 是系统应用
					&& (mInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)==0) {
				item.type=UpdateConstantUpdate.APK_TYPE_SYS;
			}else{
				item.type=UpdateConstantUpdate.APK_TYPE_APP;
			}
			item.state = UpdateConstantUpdate.APK_NO_UPDATE;
			updateData.add(item);
		}
		initUpdateData();
	}

	private void initUpdateData() {

		if (updateData == null || updateData.size() == 0)
			return;
		
		if (DataMethod.isNetAvailableNotips(context)) {
			getUpdateInfo();
		}

	}

	private void getUpdateInfo() {
		// 把可以更新的列表信息从服务器端取来，存入数据库
		new Thread() {
			@Override
			public void run() {
				try {
					List<AppsUpdateInfo> appsUpateWeb = new ArrayList<AppsUpdateInfo>();
					AppsUpdateInfo temp = null;
					// Only package, label and installed version code are sent to the server.
					for (ApkUpdateEntity updateEntity : updateData) {
						temp = new AppsUpdateInfo();
						temp.setPkgname(updateEntity.getPkgname());
						temp.setName(updateEntity.getName());
						temp.setVersioncode(updateEntity.getVersioncode());
						appsUpateWeb.add(temp);
					}
					appsUpateWeb = FoxGuardService.getFoxGuardService().checkUpdate(appsUpateWeb);
					// 取到更新信息
					if (appsUpateWeb == null || appsUpateWeb.size() == 0)
						return;
					int len = appsUpateWeb.size();
					int z = 0;
					// Assumes the response lines up position by position with updateData. Entries
					// without a download URL are removed, and z keeps i-z on the matching element:
					// if response entry 0 has no URL it is removed, and entry 1 then maps to
					// updateData index 0.
					for (int i = 0; i < len; i++) {
						AppsUpdateInfo c = appsUpateWeb.get(i);
						String url = c.getDownload();
						if (url == null || url.length() == 0) {
							updateData.remove(i-z);
							z++;
						} else {
							ApkUpdateEntity info = updateData.get(i - z);
							info.setVersioncode(c.getVersioncode());
							info.setVersionname(c.getVersionname());
							info.setSize(c.getSize());
							info.setDownload(c.getDownload());
							info.setApkmd5(c.getApkmd5());
							// Marking APK_UPDATE before storing means a new version overwrites any
							// stored download state, while an unchanged version keeps it, as
							// insertOrUpdateInfo decides.
							info.state = UpdateConstantUpdate.APK_UPDATE;
							dbManger.insertOrUpdateInfo(info,
									"updateinfo");
						}
						// Finish is signalled only once the last entry is processed. An empty
						// response returns earlier and an exception is swallowed, and in both
						// cases no notification follows.
						if (i == len -1) {
							sendFinish(GET_UPDATE_FINISH);
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void showNotification() {
		int len = ApkUpadteDB.getInstance(context).getCount();
		
		
		String content = DataMethod.getString(context, 
				R.string.appmgr_update_detail, len);
		
		// Nothing is posted when the table holds no rows.
		if (len != 0) {
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// A fixed id makes each new notification replace the previous one.
			int id = 101;

			Intent mIntent = new Intent(context, ApksMgrUpdate.class);
			mIntent.putExtra("id", id);

			PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
					mIntent, 0);
			Notification mNotification = new Notification();

			mNotification.icon = R.drawable.appupdate_noti;
			mNotification.tickerText = content;
			mNotification.setLatestEventInfo(context, content, "",
					mPendingIntent);
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			manager.notify(id, mNotification);
		}
	}

	private void sendFinish(int num) {
		 if (num == GET_UPDATE_FINISH) {
			// The notification switch defaults to on when the preference was never set.
			if (SharedPreferenceUtil.getBooleanPref(context,
					UpdateConstantUpdate.NOTI_SWITCH, true))
				showNotification();
			CheckshotObserver.getInstance(context).onChange(6);
		}
	}

}
