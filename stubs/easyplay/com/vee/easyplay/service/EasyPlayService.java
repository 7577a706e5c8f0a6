package com.vee.easyplay.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.talvirio.guard.http.HttpClient;
import com.vee.easyplay.bean.ActivityNotification;
import com.vee.easyplay.bean.rom.Application;
import com.vee.easyplay.bean.rom.DownloadRecord;
import com.vee.easyplay.bean.rom.News;

/**
 * Stand-in for the maker's game-store SDK client (not the maker's code). The store (games, news, system messages,
 * points, download records) is a JSON file whose place is the setting easyplay.store (a system property, default
 * target/easyplay/store.json); the run puts its own data there. It is read on every call, so a change shows at
 * once. Addresses starting with "/" are on the app's server (setting guard.server).
 */
public class EasyPlayService {
	public static final String STORE = "easyplay.store";

	private static EasyPlayService instance;

	static class Store {
		String layoutAddress;
		List<Application> games = new ArrayList<Application>();
		List<News> news = new ArrayList<News>();
		List<ActivityNotification> notifications = new ArrayList<ActivityNotification>();
		Map<Integer, Integer> rewards = new HashMap<Integer, Integer>();
		Map<String, Integer> points = new HashMap<String, Integer>();
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
	}

	public static synchronized EasyPlayService getEasyPlayService(String channelId) {
		return getEasyPlayService();
	}

	public static synchronized EasyPlayService getEasyPlayService() {
		if (instance == null) {
			instance = new EasyPlayService();
		}
		return instance;
	}

	private static File file() {
		return new File(System.getProperty(STORE, "target/easyplay/store.json"));
	}

	private static String url(String address) {
		return address != null && address.startsWith("/") ? HttpClient.server() + address : address;
	}

	private synchronized Store load() throws Exception {
		if (!file().exists()) {
			return new Store();
		}
		Reader in = new InputStreamReader(new FileInputStream(file()), "UTF-8");
		try {
			return new Gson().fromJson(in, Store.class);
		} finally {
			in.close();
		}
	}

	private synchronized void save(Store store) throws Exception {
		file().getAbsoluteFile().getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file()), "UTF-8");
		out.write(new Gson().toJson(store));
		out.close();
	}

	public String getLayoutAddress() throws Exception {
		return url(load().layoutAddress);
	}

	/** Games of one type (-1: every type) and one list mode (0: every mode). */
	public List<Application> getApplications(int typeId, int mode) throws Exception {
		List<Application> apps = new ArrayList<Application>();
		for (Application app : load().games) {
			if ((typeId == -1 || app.getTypeId() == typeId) && (mode == 0 || app.getMode() == mode)) {
				app.setDownloadUrl(url(app.getDownloadUrl()));
				apps.add(app);
			}
		}
		return apps;
	}

	public List<News> getAppNews(Integer appId) throws Exception {
		List<News> news = new ArrayList<News>();
		for (News n : load().news) {
			if (appId.equals(n.getAppId())) {
				news.add(n);
			}
		}
		return news;
	}

	public List<News> getNews() throws Exception {
		return load().news;
	}

	public List<News> getNews(int subType, int start, int len) throws Exception {
		List<News> news = new ArrayList<News>();
		for (News n : load().news) {
			if (n.getSubType() == subType) {
				news.add(n);
			}
		}
		return news.subList(Math.min(start, news.size()), Math.min(start + len, news.size()));
	}

	/** The messages for this user and for everyone, newest (highest id) first. */
	public List<ActivityNotification> getActivityNotification(String userName) throws Exception {
		List<ActivityNotification> list = new ArrayList<ActivityNotification>();
		for (ActivityNotification n : load().notifications) {
			if (n.getUserName() == null || n.getUserName().equals(userName)) {
				list.add(n);
			}
		}
		Collections.sort(list, new Comparator<ActivityNotification>() {
			public int compare(ActivityNotification a, ActivityNotification b) {
				return b.getId() - a.getId();
			}
		});
		return list;
	}

	/** Adds the points the store gives for this reward to the user's total; returns the points given. */
	public synchronized int updateIntegral(String userName, int rewardIndex) throws Exception {
		Store store = load();
		Integer given = store.rewards.get(rewardIndex);
		int points = given == null ? 0 : given;
		Integer had = store.points.get(userName);
		store.points.put(userName, (had == null ? 0 : had) + points);
		save(store);
		return points;
	}

	public synchronized boolean addDownloadRecord(DownloadRecord record) throws Exception {
		Store store = load();
		store.records.add(record);
		save(store);
		return true;
	}
}
