/*
 * Keeps notifications, each paired with a read flag, as JSON under key "sysinfo" in the "sysinfo"
 * preferences file. getNewList loads the stored list, then on a background thread fetches the
 * user's notifications and calls createNewList. createNewList carries the read flags over, saves
 * the merged list and signals the given Handler. getUnreadSysInfo counts unread entries straight
 * from storage.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvitec.easygame.activity.SysInfoActivity;
import com.vee.easyplay.bean.ActivityNotification;
import com.vee.easyplay.service.EasyPlayService;

import java.util.ArrayList;
import java.util.List;

//系统信息
public class SysInfoUtil {
	public Context mContext;
	/**
	 * Shared by getNewList and createNewList: it is loaded on the caller's thread before the
	 * fetch, then read and replaced on the fetch thread.
	 */
	private List<NotificationUtil>listNotification;
	private List<NotificationUtil>listTmp;
	private List<ActivityNotification>newList;
	private EasyPlayService infosService;
	private HandleMsgCallBack msgCallback;

	private SharedPreferences stInfo ;
	private SharedPreferences.Editor edInfo;
	private Gson gsonInfo;
	
	public static int GET_SYSINFO_SUCCESS=0;

	public SysInfoUtil(Context context) {
		mContext = context;
		stInfo = mContext.getSharedPreferences("sysinfo", 0);
		edInfo = stInfo.edit();
		gsonInfo = new Gson();
	}
	
	/**
	 * @return
	 * 读取本地sharedPreference的list
	 */
	public List<NotificationUtil> getDefaultList(){
		// The "empty" default marks a missing key, so the result is null, not an empty list, when
		// nothing was saved.
		String stored = stInfo.getString("sysinfo","empty");
		if(!stored.equals("empty")){
			return gsonInfo.fromJson(stored, new TypeToken<List<NotificationUtil>>(){}.getType());
		}
		return null;
	}

	/**
	 * @param data
	 * 更新shared preference中的list
	 */
	public void setDefaultList(List<NotificationUtil>data){
		String json = gsonInfo.toJson(data);
		// clear wipes every key in the "sysinfo" file before the write, and commit stores
		// synchronously.
		edInfo.clear();
		edInfo.putString("sysinfo", json);
		edInfo.commit();

	}
	
	/**
	 * 获取新的sysinfo并更新到本地
	 */
	public void getNewList(final Handler myHandler){
		listNotification = this.getDefaultList();

		new Thread(){
			public void run() {
				try {
					String userName = mContext.getSharedPreferences("userstatus", 0)
							.getString("username", null);
					
					infosService=EasyPlayService.getEasyPlayService();
					newList=infosService.getActivityNotification(userName);

					if(infosService!=null&&newList!=null){
						createNewList(myHandler);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();

	}
	
	/**
	 * @param myHandler
	 * 如果最新id大于当前的，则更新list
	 */
	public void createNewList(Handler myHandler){
		int maxId =0;
		int newMaxId = 0;

		if(listNotification!=null&&listNotification.size()!=0){
			maxId = listNotification.get(0).getNotification().getId();
		}
		if(newList!=null&&newList.size()!=0){
			newMaxId = newList.get(0).getId();
		}

		// Both lists are assumed to be newest-first by id, with the stored items following the new
		// ones in the same order. Example: stored 5,4,3 and fetched 7,6,5,4,3 give maxId 5 and
		// newMaxId 7. Ids 7 and 6 become unread and raise index to 2, then id 5 at i=2 copies the
		// flag of stored item 0. Nothing is saved or sent unless the newest id grew.
		if(newMaxId>maxId){
			listTmp = new ArrayList<NotificationUtil>();
			int index=0;
			for(int i=0;i<newList.size();i++){

				NotificationUtil nu = new NotificationUtil();
				nu.setNotification(newList.get(i));
				if(newList.get(i).getId()>maxId){
					nu.setState(false);
					index++;

				}else{
					nu.setState(listNotification.get(i-index).getState());
				}
				listTmp.add(nu);
			}
			listNotification=listTmp;
			this.setDefaultList(listNotification);
			if(myHandler!=null)myHandler.sendEmptyMessage(GET_SYSINFO_SUCCESS);
		}
	}
	
	public void showNotification(List<ActivityNotification> data){
		msgCallback  = new HandleMsgCallBack(mContext);
        msgCallback.setIntent(SysInfoActivity.class);
        // Only the first item is passed on, so data must hold at least one element.
        ActivityNotification info = data.get(0) ;
        msgCallback.handleMsg(info);
	}

	
	public int getUnreadSysInfo(){
		int unread=0;
		List<NotificationUtil>dataList;
		try {
			dataList = this.getDefaultList();
			if(dataList!=null&&dataList.size()>0){
				for(NotificationUtil nu:dataList){
					// Entries with state false count as unread, and with nothing stored the count
					// is 0.
					if(!nu.getState())unread++;
				}
				return unread;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unread;
	}
}
