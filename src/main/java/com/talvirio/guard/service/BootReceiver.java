/*
 * On any broadcast it receives, starts the guard and traffic services; starting a service that is
 * already running only delivers another start command.
 */
package com.talvirio.guard.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机后启动守护服务和流量服务，如同打开主界面时一样：短信和来电拦截、防盗指令、换卡检测和流量统计不必等用户打开应用
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, GuardService.class));
		context.startService(new Intent(context, NetTrafficService.class));
	}
}
