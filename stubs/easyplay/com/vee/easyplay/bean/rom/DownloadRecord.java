package com.vee.easyplay.bean.rom;

import java.util.Date;

/** Stand-in for the game store's SDK (not the maker's code): a finished game download reported to the store. */
public class DownloadRecord {
	private int appId;
	private Date downloadTime;
	private String channelId;
	private String userName;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setDownloadTime(Date downloadTime) {
		this.downloadTime = downloadTime;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
