/*
 * Lists the SettingManager switches plus a final game-center row and flips the matching stored
 * value on each tap. Positions below mCount index SettingManager's item and setting arrays.
 * Position mCount reads and writes a boolean preference under the gamecenter key. Each tap ends in
 * notifyDataSetChanged, and onResume does the same, so the check marks are redrawn from storage
 * after any change, including ones made in the anti-theft screen.
 */
package com.talvirio.guard.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.preventsteal.SaftyMainActivity;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设置：SettingManager 的 9 个开关（R.array.setting 的顺序），最后一行是侧滑菜单里的游戏中心。
 * 防盗开关只在防盗页（有密码）里改，这一行打开防盗页。
 */
public class SettingMainActivity extends BaseActivity {

	/**
	 * Preference key for the extra last row; it reads as false until first set.
	 */
	private static final String GAME_CENTER = "gamecenter";

	private SettingManager mSettingManager;
	private SettingAdapter mAdapter;
	/**
	 * Number of SettingManager items, which is also the position of the game-center row, since the
	 * names list holds the array names plus that one extra.
	 */
	private int mCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);
		headerView = (HeaderView) findViewById(R.id.setting_header);
		setHeaderType();
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		mSettingManager = SettingManager.getInstance(this);
		mCount = mSettingManager.getItem().length;
		// Copied into an ArrayList because Arrays.asList is fixed-size and could not take the
		// added game-center row.
		List<String> names = new ArrayList<String>(Arrays.asList(
				DataMethod.getStringArray(this, R.array.setting)));
		names.add(DataMethod.getString(this, R.string.setting_gamecenter));

		ListView list = (ListView) findViewById(R.id.setting_list);
		mAdapter = new SettingAdapter(names);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last row flips the game-center preference instead of a SettingManager
				// switch.
				if (position == mCount) {
					SharedPreferenceUtil.setBooleanPref(SettingMainActivity.this, GAME_CENTER,
							!SharedPreferenceUtil.getBooleanPref(SettingMainActivity.this, GAME_CENTER, false));
				} else if (mSettingManager.getItem()[position].equals(CommDefs.PREVENTSTEAL)) {
					// The anti-theft row never flips here; it opens SaftyMainActivity instead, and
					// onResume redraws its state on return.
					startActivity(new Intent(SettingMainActivity.this, SaftyMainActivity.class)
							.putExtra(typeName, HEADER_BACK));
				} else {
					// The list position is used as the SettingManager index, so R.array.setting
					// must list its names in the order of getItem.
					mSettingManager.saveSetting(position, !mSettingManager.getSetting(position));
					String item = mSettingManager.getItem()[position];
					if (item.equals(CommDefs.NOTIFICATION) || item.equals(CommDefs.HARASSBLOCK)) {
						// 状态栏通知随即关闭、重新显示或更新拦截部分
						NotificationModel.getInstance(SettingMainActivity.this).onChange(0);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The last row reads the game-center preference; every other position reads SettingManager.
	 */
	private boolean isOn(int position) {
		if (position == mCount) {
			return SharedPreferenceUtil.getBooleanPref(this, GAME_CENTER, false);
		}
		return mSettingManager.getSetting(position);
	}

	private class SettingAdapter extends SimpleBaseAdapter<String> {

		SettingAdapter(List<String> names) {
			super(SettingMainActivity.this, names);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows; name and check state are set on every call so a reused row
			// shows its new position.
			if (convertView == null) {
				convertView = mLI.inflate(R.layout.setting_item, null);
			}
			((TextView) convertView.findViewById(R.id.setting_item_name)).setText(mList.get(position));
			((CheckBoxView) convertView.findViewById(R.id.setting_item_check)).setDefaultChecked(isOn(position));
			return convertView;
		}
	}
}
