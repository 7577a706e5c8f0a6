/*
 * Hot-games screen that hands its intent extras GameType and GameTypeId (default -1) and a fixed
 * mode of 5 to BaseHotGamesActivity through the overridden getters.
 */
package com.cyvitec.easygame;

import android.os.Bundle;

import com.cyvitec.easygame.activity.BaseHotGamesActivity;

public class MainTab2Activity extends BaseHotGamesActivity {
	String gameType = null;
	int gameTypeId = -1;
	int gameMode = 5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		gameType = getIntent().getStringExtra("GameType");
		gameTypeId = getIntent().getIntExtra("GameTypeId", -1);
		// Extras are read before super.onCreate, so the getters already return them during the
		// base class's setup.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public int getGameTypeId() {
		return gameTypeId;
	}
	@Override
	public String getGameType() {
		return gameType;
	}
	@Override
	public int getGameMode() {		
		return gameMode;
	}
}
