package com.vee.easyplay.bean;

/**
 * Stand-in for the game store's SDK (not the maker's code): a system message of the store. userName null: for
 * every user.
 */
public class ActivityNotification {
	private int id;
	private String title;
	private String content;
	private String userName;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUserName() {
		return userName;
	}
}
