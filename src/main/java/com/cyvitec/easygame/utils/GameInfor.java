/*
 * A plain mutable holder for one game's fields; nothing is checked when a value is set.
 */
package com.cyvitec.easygame.utils;

/** 一个游戏：名字、包名、编号、价格（元）。 */
public class GameInfor {
	private String gameName;
	private String packageName;
	private int gameId;
	/**
	 * Stays zero until setRmb is called.
	 */
	private double rmb;

	public void SetGameName(String name) {
		gameName = name;
	}

	public String GetGameName() {
		return gameName;
	}

	public void SetPackageName(String name) {
		packageName = name;
	}

	public void SetGameID(int id) {
		gameId = id;
	}

	public int GetGameID() {
		return gameId;
	}

	public void setRmb(double rmb) {
		this.rmb = rmb;
	}

	public double getRmb() {
		return rmb;
	}
}
