package com.vee.easyplay.bean.rom;

/** Stand-in for the game store's SDK (not the maker's code): one news item of the store. */
public class News {
	Integer appId;
	int subType;
	String title;

	public Integer getAppId() {
		return appId;
	}

	public int getSubType() {
		return subType;
	}
}
