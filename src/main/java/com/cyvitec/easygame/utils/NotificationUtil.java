/*
 * A plain holder pairing one system message with its read flag.
 */
package com.cyvitec.easygame.utils;

import com.vee.easyplay.bean.ActivityNotification;

/** 一条系统消息及其已读状态（true 已读），存于 sysinfo。 */
public class NotificationUtil {
	private ActivityNotification notification;
	/**
	 * Defaults to false, so a freshly built entry counts as unread.
	 */
	private boolean state;

	public ActivityNotification getNotification() {
		return notification;
	}

	public void setNotification(ActivityNotification notification) {
		this.notification = notification;
	}

	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
