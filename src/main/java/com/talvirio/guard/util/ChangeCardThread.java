package com.talvirio.guard.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.talvirio.guard.R;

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
	 * Waits until the SIM reports SIM_STATE_READY (the loop body is empty), then, while anti-theft is
	 * on, compares the card's serial with the one stored when the guide finished and tells the
	 * emergency number when they differ.
	 */
	public void run(){
		while(simcontrol.getSimState()!=TelephonyManager.SIM_STATE_READY){
			
		}
		String stored = sp.getSHaredpreferencesStringValue("simSerialNumber");
		if (sp.getSharedpreferencesBooleanValue("OpenSecurity") && stored != null
				&& !stored.equals(simcontrol.getSimSerialNumber())) {
			new InformUrgencyNumber(sp.getSHaredpreferencesStringValue("urgencyNum"),
					context.getString(R.string.simchange_notice), context).run();
		}
	}

}
