/*
 * Reuses the game list with the search bar shown. Each search reloads the store's full list (type
 * -1, mode 0) and keeps the names that contain the typed text.
 */
package com.cyvitec.easygame.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvirio.guard.R;

/** 搜索：在商店的全部游戏里按名字找。 */
public class GuesslikeActivity extends BaseHotGamesActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.game_search_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.game_search_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed first; an empty box lists every game, because every name
				// contains the empty key.
				load(((EditText) findViewById(R.id.game_search_key)).getText().toString().trim());
			}
		});
	}

	@Override
	public int getGameTypeId() {
		return -1;
	}

	@Override
	public String getGameType() {
		return null;
	}

	@Override
	public int getGameMode() {
		return 0;
	}
}
