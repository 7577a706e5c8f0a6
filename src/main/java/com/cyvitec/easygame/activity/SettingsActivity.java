/*
 * Holds one switch bound to the removeafterinstall flag in the app preferences. The box starts
 * from the stored value, or false when none is stored.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.talvirio.guard.R;

/** 游戏中心设置：安装后删除安装包（removeafterinstall）。 */
public class SettingsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_settings);
		CheckBox remove = (CheckBox) findViewById(R.id.settings_remove_after_install);
		remove.setChecked(AppPreferencesUtil.getBooleanPref(this, "removeafterinstall", false));
		remove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Written at once on every toggle, so there is no save step, and leaving the
				// screen keeps the choice.
				AppPreferencesUtil.setBooleanPref(SettingsActivity.this, "removeafterinstall", checked);
			}
		});
	}
}
