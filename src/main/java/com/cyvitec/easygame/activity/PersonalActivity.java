/*
 * Shows the user's profile from stored preferences at once, then asks the server for fresh user
 * info and balance. Every message those calls send to the handler redraws the whole screen from
 * the preferences again. The game list comes from the mygame JSON array in the app preferences, a
 * different store from the user values.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.cyvitec.easygame.utils.GameInfor;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.UserCenterUtil;
import com.cyvitec.easygame.utils.UserHead;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.google.gson.Gson;
import com.talvirio.guard.R;

import java.util.ArrayList;
import java.util.List;

/** 个人中心：昵称、头像、积分、余额和我的游戏；打开时从服务器刷新。 */
public class PersonalActivity extends Activity {
	private Handler mHandler = new Handler() {
		// Any message, whatever its what, only redraws. The data is read from preferences inside
		// show(), not from the message.
		public void handleMessage(Message msg) {
			show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_personal);
		// Drawn first from stored values, so the screen is filled before any network reply.
		show();
		UserCenterUtil user = new UserCenterUtil(this);
		user.getUserInfo(UserPreferenceUtil.getStringPref(this, "username", ""), mHandler);
		user.setUserMoney(mHandler);
	}

	/**
	 * The stored head value must be a whole number, since it is parsed with Integer.parseInt
	 * before UserHead maps it to a picture. The game list gets a new adapter on every call; with
	 * nothing stored, [] gives an empty list.
	 */
	private void show() {
		((ImageView) findViewById(R.id.personal_head)).setImageResource(new UserHead().getUserHeadsById(
				Integer.parseInt(UserPreferenceUtil.getStringPref(this, "head", "0"))));
		((TextView) findViewById(R.id.personal_nick)).setText(UserPreferenceUtil.getStringPref(this, "nick",
				getString(MyApplication.getNewId("string", "easygame_nickno"))));
		((TextView) findViewById(R.id.personal_point)).setText(getString(R.string.easygame_points,
				UserPreferenceUtil.getStringPref(this, "point", "0")));
		((TextView) findViewById(R.id.personal_money)).setText(getString(R.string.glod_label)
				+ UserPreferenceUtil.getStringPref(this, "usermoney", "0"));
		List<String> names = new ArrayList<String>();
		GameInfor[] games = new Gson().fromJson(AppPreferencesUtil.getStringPref(this, "mygame", "[]"), GameInfor[].class);
		for (GameInfor game : games) {
			names.add(game.GetGameName());
		}
		((ListView) findViewById(R.id.personal_games)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
	}
}
