package com.talvirio.guard.util.preventsteal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.preventsteal.InputPasswordActivity;
import com.talvirio.guard.util.SharedpreferenceManager;

import java.util.ArrayList;

/**
 * 防盗：设置向导的页面（完成时一起关闭），以及丢失的手机收到的远程指令
 */
public class SaftyEngine {
	private static SaftyEngine sInstance;
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public static synchronized SaftyEngine getInstance() {
		if (sInstance == null) {
			sInstance = new SaftyEngine();
		}
		return sInstance;
	}

	/** 向导的页面 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** 向导完成：关闭向导的所有页面 */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	/**
	 * 收到一条短信。防盗开启时，锁定指令加正确的防盗密码打开锁屏的输入密码页面。
	 * @return true 表示是指令，不再交给系统
	 */
	public static boolean onSms(Context context, String body) {
		SharedpreferenceManager sp = new SharedpreferenceManager(context);
		if (sp.getSharedpreferencesBooleanValue("OpenSecurity") && (context.getString(R.string.lock_cmd_title)
				+ sp.getSHaredpreferencesStringValue("password")).equals(body)) {
			Intent intent = new Intent(context, InputPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}
		return false;
	}
}
