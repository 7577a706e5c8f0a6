/*
 * Lists the games of one store category, filled by a background load that hands its result to the
 * main-thread handler as message 0. Each row decides at draw time whether its button buys or
 * downloads, by reading the stored buy list. Any change in the userstatus preferences redraws the
 * rows, so a game bought meanwhile switches to download. Subclasses pick the category and list
 * mode through the abstract getters, and may call load again with a search key.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.easygame.download.MultiDownloadService;
import com.cyvitec.easygame.pay.BuyGameDialog;
import com.cyvitec.easygame.utils.GameInfor;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.google.gson.Gson;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.vee.easyplay.bean.rom.Application;
import com.vee.easyplay.service.EasyPlayService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 游戏列表（按类型与列表方式）：免费或已购的游戏可下载，收费的先购买（广告也走这条购买路径）。
 */
public abstract class BaseHotGamesActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Backing list of the adapter; it is changed only on the main thread, inside the handler.
	 */
	private List<Application> mGames = new ArrayList<Application>();
	private SimpleBaseAdapter<Application> mAdapter;

	/** Message 0 brings a loaded list; 1100 (a game bought) and the rest redraw the rows. */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Message 0 replaces the whole list. The empty view shows only when the new list has
			// no games.
			if (msg.what == 0) {
				mGames.clear();
				mGames.addAll((List<Application>) msg.obj);
				findViewById(R.id.game_empty).setVisibility(mGames.isEmpty() ? View.VISIBLE : View.GONE);
			}
			mAdapter.notifyDataSetChanged();
		}
	};

	public abstract int getGameTypeId();

	public abstract String getGameType();

	/** The store's list mode (5: hot games; 0: every game). */
	public abstract int getGameMode();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_game_list);
		mAdapter = new SimpleBaseAdapter<Application>(this, mGames) {
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = mLI.inflate(R.layout.easygame_game_item, parent, false);
				}
				final Application app = mList.get(position);
				// Worked out on every draw. A game priced 3.0 whose id is not in the buy list gets
				// the buy button; a price of 0 always gets download.
				final boolean buy = app.getPrice() > 0 && !bought(BaseHotGamesActivity.this, app.getId());
				((TextView) view.findViewById(R.id.game_name)).setText(app.getName());
				((TextView) view.findViewById(R.id.game_info)).setText(app.getSize() + "  "
						+ (app.getPrice() > 0 ? getString(R.string.easygame_price, app.getPrice()) : getString(R.string.easygame_free)));
				Button action = (Button) view.findViewById(R.id.game_action);
				action.setText(buy ? R.string.buy_game : R.string.easygame_download);
				// A new listener is set on every draw, so a recycled row never keeps the action of
				// the game it showed before.
				action.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (buy) {
							buy(BaseHotGamesActivity.this, mHandler, app.getId(), app.getName(), app.getPackageName(),
									app.getPrice());
						} else {
							// The file is saved as the package name plus .apk, and no icon is
							// passed.
							MultiDownloadService.startDownload(app.getId(), app.getPackageName() + ".apk", app.getDownloadUrl(),
									app.getName(), "", app.getSize(), app.getPackageName(), false);
						}
					}
				});
				return view;
			}
		};
		((ListView) findViewById(R.id.game_list)).setAdapter(mAdapter);
		// Registered here and removed in onDestroy, so the listener lives exactly as long as the
		// screen.
		getSharedPreferences("userstatus", 0).registerOnSharedPreferenceChangeListener(this);
		load(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSharedPreferences("userstatus", 0).unregisterOnSharedPreferenceChangeListener(this);
	}

	/** A new list of bought games redraws the buttons. */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Fires for any key in that store. Message 1 is not 0, so the handler only redraws the
		// rows.
		mHandler.sendEmptyMessage(1);
	}

	/** Loads the games of this list whose name contains key (null: all of them). */
	protected void load(final String key) {
		new Thread() {
			public void run() {
				List<Application> games = new ArrayList<Application>();
				try {
					// The filter ignores case: key "Ball" matches "Fireball". An empty key matches
					// every name, since every string contains "".
					for (Application app : EasyPlayService.getEasyPlayService().getApplications(getGameTypeId(), getGameMode())) {
						if (key == null || app.getName().toLowerCase().contains(key.toLowerCase())) {
							games.add(app);
						}
					}
				} catch (Exception e) {
					// A failed request still posts whatever was gathered, often an empty list, so
					// the empty view replaces the old rows.
					e.printStackTrace();
				}
				// The list reaches the main thread only through the handler; this thread never
				// touches the adapter's list.
				mHandler.obtainMessage(0, games).sendToTarget();
			}
		}.start();
	}

	/** Whether the user bought the game: its id is in the stored buy list. */
	public static boolean bought(Context context, int id) {
		// The stored value is a JSON array of ids such as [3,17]. With nothing stored it is [],
		// and no game counts as bought.
		Integer[] ids = new Gson().fromJson(UserPreferenceUtil.getStringPref(context, "buylist", "[]"), Integer[].class);
		// The int id is boxed, so contains compares Integer values.
		return Arrays.asList(ids).contains(id);
	}

	/** The buy dialog of a game; the handler hears 1100 once it is bought. */
	public static void buy(Activity from, Handler handler, int id, String name, String packageName, double price) {
		GameInfor game = new GameInfor();
		game.SetGameName(name);
		game.SetPackageName(packageName);
		game.SetGameID(id);
		game.setRmb(price);
		// 对话框要用最外层的 Activity（本页可能嵌在标签页里）
		Activity top = from;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		BuyGameDialog dialog = new BuyGameDialog(top);
		dialog.setHandler(handler);
		dialog.create(game);
		dialog.show();
	}
}
