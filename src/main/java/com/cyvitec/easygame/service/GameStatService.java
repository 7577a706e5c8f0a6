/*
 * A one-shot service: on each start it fetches the store's whole game list on a worker thread,
 * saves it as JSON under statcontent in the gamestat preferences, then stops itself.
 */
package com.cyvitec.easygame.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.vee.easyplay.service.EasyPlayService;

/**
 * 游戏统计：把商店的游戏列表存入 gamestat/statcontent，下载服务据此认出装上的是哪个游戏。
 */
public class GameStatService extends Service {

	public static void StartGameStatService(Context context) {
		context.startService(new Intent(context, GameStatService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			public void run() {
				try {
					String games = new Gson().toJson(EasyPlayService.getEasyPlayService().getApplications(-1, 0));
					getSharedPreferences("gamestat", 0).edit().putString("statcontent", games).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// stopSelf runs whether or not the fetch failed, so a failure leaves the
				// previously stored list in place.
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
