/*
 * Reads and writes the overall notification switch in the "Settings" preferences file through the
 * context given to the constructor.
 */
package com.talvirio.guard.util.notificationmgr;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtils {
	
	private static final String PREFS_NAME = "Settings";
	private Context mCtx = null;
	// 整体开关
	private static final String NOTIFY_ON = "notify_on";
	
	
	public SettingUtils(Context ctx){
		mCtx = ctx;
	}
	

	
	public boolean getNotifySettingOnOFF()
	{
		SharedPreferences settings = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Off until a value has been saved.
		return settings.getBoolean(NOTIFY_ON, false);
	}
	
	public void setNotifySettingOnOFF(boolean on)
	{
		SharedPreferences settings = mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(NOTIFY_ON, on);
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
	
	
	
}
