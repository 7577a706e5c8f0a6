/*
 * Posts and cancels the game center's status-bar notifications. Each id is one slot, so posting
 * again with the same id replaces the old notification.
 */
package com.cyvitec.easygame.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyvitec.easygame.MainActivity;
import com.talvirio.guard.R;

/** 游戏中心的通知栏消息：下载（1000 进行中，2000 已完成）、游戏更新、系统消息。 */
public class NotificationMgr {
	public static final int UPDATE_ID = 3000;
	private Context mContext;
	private NotificationManager nm;

	public NotificationMgr(Context context) {
		mContext = context;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** count games have an update: opens the game center. */
	public void showNotification(int count) {
		// The update text is the formatted resource with count filled in, always posted under
		// UPDATE_ID.
		showNotification(mContext.getString(R.string.easygame_app_name),
				mContext.getString(R.string.easygame_update_note, count), MainActivity.class, UPDATE_ID);
	}

	public void showNotification(String title, String content, Class<?> target, int id) {
		Intent intent = new Intent(mContext, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification n = new Notification.Builder(mContext).setSmallIcon(R.drawable.easygame_icon)
				.setContentTitle(title).setContentText(content).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(mContext, id, intent, 0)).build();
		nm.notify(id, n);
	}

	public void hideNotification(int id) {
		nm.cancel(id);
	}
}
