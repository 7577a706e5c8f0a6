/*
 * Holds a process-wide list of setup-wizard screens so exit can finish them all at once, and
 * handles anti-theft commands that arrive by SMS. A command is a string resource followed directly
 * by the stored password, matched exactly against the whole message body. Nothing happens unless
 * the OpenSecurity preference is on.
 */
package com.talvirio.guard.util.preventsteal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.preventsteal.InputPasswordActivity;
import com.talvirio.guard.util.SharedpreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 防盗：设置向导的页面（完成时一起关闭），以及丢失的手机收到的远程指令
 */
public class SaftyEngine {
	private static SaftyEngine sInstance;
	/**
	 * Activities stay referenced here until exit runs.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	/** 远程报警的播放器：保留引用，免得被回收而停止播放 */
	private static MediaPlayer sAlarm;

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
	 * 收到一条短信。防盗开启时，指令加正确的防盗密码：锁定打开锁屏的输入密码页面，报警以最大音量循环播放闹钟铃声，
	 * 删除清空 SD 卡上的文件。
	 * @return true 表示是指令，不再交给系统
	 */
	public static boolean onSms(Context context, String body) {
		SharedpreferenceManager sp = new SharedpreferenceManager(context);
		if (!sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
			return false;
		}
		String password = sp.getSHaredpreferencesStringValue("password");
		// The body must equal command plus password exactly; an extra space or any other text
		// makes it an ordinary message, and false is returned.
		if ((context.getString(R.string.lock_cmd_title) + password).equals(body)) {
			Intent intent = new Intent(context, InputPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if ((context.getString(R.string.alarm_cmd) + password).equals(body)) {
			alarm(context);
		} else if ((context.getString(R.string.delete_command) + password).equals(body)) {
			// The wipe runs on its own thread so the SMS handler returns at once.
			new Thread() {
				@Override
				public void run() {
					delete(Environment.getExternalStorageDirectory());
				}
			}.start();
		} else {
			return false;
		}
		return true;
	}

	private static void alarm(Context context) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The alarm stream is set to its maximum before playback starts.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		try {
			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			player.setLooping(true);
			player.prepare();
			player.start();
			// Stored only after start succeeded; on an IOException the field keeps whatever it
			// held before.
			sAlarm = player;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 删除目录中的全部文件和子目录 */
	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Each child is emptied first because a directory must be empty before File.delete can
			// remove it; the directory first passed in is kept.
			delete(file);
			file.delete();
		}
	}
}
