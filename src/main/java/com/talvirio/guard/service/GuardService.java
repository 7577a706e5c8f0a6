package com.talvirio.guard.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talvirio.guard.util.ScriptRunner;

/**
 * The long-running guard service, started and bound by the main screen. When it starts it asks su
 * once whether root works and keeps the answer for the root features.
 */
public class GuardService extends Service {

	private static boolean sServiceAlive = false;
	private static boolean sRootAlive = false;

	private final IBinder mBinder = new InjectBinder();

	public class InjectBinder extends Binder {
		public GuardService getService() {
			return GuardService.this;
		}
	}

	/** Whether the service runs with root, so the root features can be used. */
	public static boolean isServiceAlive() {
		return sServiceAlive;
	}

	/** Whether root shell commands work (kill by pid, rm, pm). */
	public static boolean isFoxRootServiceAlive() {
		return sRootAlive;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sRootAlive = checkRoot();
		sServiceAlive = sRootAlive;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		sServiceAlive = false;
		super.onDestroy();
	}

	private boolean checkRoot() {
		StringBuilder res = new StringBuilder();
		int code = ScriptRunner.runScript(this, "id", res, true);
		return code == 0 && res.toString().contains("uid=0");
	}
}
