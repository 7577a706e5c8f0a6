/*
 * One application-wide instance does three jobs. It builds the device and version parameters sent
 * with requests. It asks the server for newer releases. It downloads the last listed release and
 * opens it for install. canUpdate fills the static jsonArray and startDownload reads it, so a
 * check that returned true must come first. canUpdate blocks and belongs on a background thread,
 * while startDownload starts its own thread.
 */
package com.talvirio.guard.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.talvirio.guard.http.HttpClient;

/**
 * 统计参数和程序自身的升级：检查服务器上比当前版本新的发布，下载并安装
 */
public class StatUpdateUtil {
	private static StatUpdateUtil sInstance;
	/** 比当前版本新的发布，每项有 versionCode、versionName、description、url */
	public static JSONArray jsonArray;

	private final Context mContext;

	public static synchronized StatUpdateUtil getInstance(Context context) {
		if (sInstance == null) {
			// Only the application context is kept, so the singleton holds no activity.
			sInstance = new StatUpdateUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	private StatUpdateUtil(Context context) {
		mContext = context;
	}

	private PackageInfo getPackageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (Exception e) {
			// If the lookup fails, an empty PackageInfo is returned, whose versionCode is 0.
			// Parameter building therefore never sees null.
			return new PackageInfo();
		}
	}

	public ArrayList<BasicNameValuePair> getCommonParams() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		try {
			// Without the permission this throws SecurityException. The id then stays null and is
			// sent as an empty string.
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
		}
		PackageInfo info = getPackageInfo();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("imei", imei == null ? "" : imei));
		params.add(new BasicNameValuePair("package", mContext.getPackageName()));
		params.add(new BasicNameValuePair("version", String.valueOf(info.versionCode)));
		params.add(new BasicNameValuePair("model", Build.MODEL));
		params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
		return params;
	}

	/**
	 * 向服务器查询新版本，有新版本时 jsonArray 保存其说明；须在后台线程调用
	 */
	public boolean canUpdate() {
		try {
			String reply = new HttpClient().post(HttpClient.server() + "/update/check", getCommonParams());
			jsonArray = new JSONArray(reply);
			// An empty array means nothing newer. It still replaces the previous result.
			return jsonArray.length() > 0;
		} catch (Exception e) {
			Log.e("StatUpdateUtil", "update check failed: " + e);
			return false;
		}
	}

	/**
	 * 后台下载最新的发布，完成后打开安装界面
	 */
	public void startDownload(final Context context) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Takes the last entry of the array, so the server's ordering decides which
					// release is installed.
					String url = jsonArray.getJSONObject(jsonArray.length() - 1).getString("url");
					// A fixed name in the external cache directory, so each download overwrites
					// the previous one.
					File apk = new File(context.getExternalCacheDir(), "update.apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// NEW_TASK lets the install screen start from a context that is not an
					// activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);
				} catch (Exception e) {
					Log.e("StatUpdateUtil", "update download failed: " + e);
				}
			}
		}.start();
	}
}
