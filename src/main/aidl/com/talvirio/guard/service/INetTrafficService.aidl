package com.talvirio.guard.service;

interface INetTrafficService {
	void firewallAllow(int uid);
	void firewallForbid(int uid);
	boolean UIDStatsSupported();
	long getTodayUsed();
	long getMonthUsed();
	long getDayUsed(String date);
}
