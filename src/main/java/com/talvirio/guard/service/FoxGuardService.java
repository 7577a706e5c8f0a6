/*
 * A lazily created singleton wrapping two server calls over HttpClient. The update check sends the
 * app list as one JSON field and parses a JSON list back; the activity signup sends a phone number
 * and parses a plain integer reply.
 */
package com.talvirio.guard.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirio.guard.bean.v1_5.AppsUpdateInfo;
import com.talvirio.guard.http.HttpClient;

/**
 * 服务器接口：软件更新检查和活动报名
 */
public class FoxGuardService {
	private static FoxGuardService sService;
	private final Gson mGson = new Gson();

	public static synchronized FoxGuardService getFoxGuardService() {
		if (sService == null) {
			sService = new FoxGuardService();
		}
		return sService;
	}

	/**
	 * 应答与请求同序同数；没有新版本的项下载地址为空
	 */
	public List<AppsUpdateInfo> checkUpdate(List<AppsUpdateInfo> apps) throws Exception {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("apps", mGson.toJson(apps)));
		String reply = new HttpClient().post(HttpClient.server() + "/foxguard/checkupdate", params);
		// The TypeToken keeps the element type, so Gson builds AppsUpdateInfo objects rather than
		// maps.
		return mGson.fromJson(reply, new TypeToken<List<AppsUpdateInfo>>() {}.getType());
	}

	/**
	 * 活动报名，返回 100 表示成功
	 */
	public int addActivity(String phoneNumber) throws Exception {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone", phoneNumber));
		String reply = new HttpClient().post(HttpClient.server() + "/foxguard/addactivity", params);
		// Whitespace is trimmed first; a non-numeric reply throws NumberFormatException to the
		// caller.
		return Integer.parseInt(reply.trim());
	}
}
