package com.talvirio.guard.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ChangeCardThread extends Thread{
	private SimCardUtil simcontrol;
	private Context context;
	private SharedpreferenceManager sp;
	public ChangeCardThread(Context context){
		this.context=context;
		/** 新建sharedpreference */
		sp = new SharedpreferenceManager(context);
		/** 新建SIM卡管理工具 */
		simcontrol = new SimCardUtil(context);
	}
	/**
	 * The thread ends only once the SIM reports SIM_STATE_READY; the loop body is empty.
	 */
	public void run(){
		while(simcontrol.getSimState()!=TelephonyManager.SIM_STATE_READY){
			
		}
	}

}
