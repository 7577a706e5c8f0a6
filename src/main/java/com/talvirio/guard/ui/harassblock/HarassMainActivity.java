/*
 * Main page of the harass block feature. onCreate binds the row clicks and registers with
 * CursorManager, and onDestroy unregisters. updateView refreshes the switch, the record and unread
 * counts, the list sizes and the mode text on every onResume and whenever CursorManager reports a
 * change. The rows open the record tabs or the list pages, or a popup menu that sets the block
 * mode.
 */
package com.talvirio.guard.ui.harassblock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.PopupMenu;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.harassblock.HarassBlocker;
import com.talvirio.guard.util.setting.SettingManager;

/**
 * 骚扰拦截首页（侧滑菜单第 1 页）：开关（设置 "3"）、拦截数、名单和模式。
 */
public class HarassMainActivity extends BaseActivity implements View.OnClickListener,
		CursorManager.OnHarassListener, PopupMenu.OnPopupMenuClickListener {

	private CursorManager cursorManager;
	private SettingManager settingManager;
	private CheckBoxView switchView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harass_main);
		cursorManager = CursorManager.getInstance(this);
		settingManager = SettingManager.getInstance(this);
		switchView = (CheckBoxView) findViewById(R.id.harass_switch);
		int[] rows = { R.id.harass_switch_row, R.id.harass_sms_row, R.id.harass_call_row,
				R.id.harass_black_row, R.id.harass_white_row, R.id.harass_keyword_row, R.id.harass_mode_row };
		for (int id : rows) {
			findViewById(id).setOnClickListener(this);
		}
		// Paired with the unregister call in onDestroy; without that call this screen would stay
		// registered after it is gone.
		CursorManager.registerHarassListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	@Override
	protected void onDestroy() {
		CursorManager.unregisterHarassListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.harass_switch_row:
			// The new state is the inverse of the one shown; it is saved first and then displayed.
			boolean on = !switchView.isChecked();
			settingManager.saveSettingFromName(CommDefs.HARASSBLOCK, on);
			switchView.setDefaultChecked(on);
			// 通知栏的拦截部分随开关显示或隐藏
			NotificationModel.getInstance(this).onChange(CommDefs.NOTIFICATION_HARASS);
			break;
		case R.id.harass_sms_row:
			// "type" picks the starting tab of HarassInfoActivity: 0 for SMS, 1 for calls.
			startActivity(new Intent(this, HarassInfoActivity.class).putExtra("type", 0));
			break;
		case R.id.harass_call_row:
			startActivity(new Intent(this, HarassInfoActivity.class).putExtra("type", 1));
			break;
		case R.id.harass_black_row:
			startActivity(new Intent(this, BlackList.class));
			break;
		case R.id.harass_white_row:
			startActivity(new Intent(this, WhiteList.class));
			break;
		case R.id.harass_keyword_row:
			startActivity(new Intent(this, KeyWordList.class));
			break;
		case R.id.harass_mode_row:
			// 作为 MainActivity 的内嵌页，对话框挂在 MainActivity 上
			PopupMenu popupMenu = new PopupMenu(getParent() != null ? getParent() : this);
			popupMenu.setHeaderTitle(R.string.harass_mode);
			for (String mode : getResources().getStringArray(R.array.harass_mode_list)) {
				// All items use group 0; the itemId reported back is passed directly to setMode.
				popupMenu.addItem(0, mode);
			}
			popupMenu.setOnPopupMenuClickListener(this);
			popupMenu.show();
			break;
		}
	}

	@Override
	public void OnPopupMenuClick(View v, int groupId, int itemId) {
		// Nothing here calls updateView.
		HarassBlocker.setMode(this, itemId);
	}

	@Override
	public void onHarassChangeListener() {
		updateView();
	}

	private void updateView() {
		switchView.setDefaultChecked(settingManager.getSettingFromName(CommDefs.HARASSBLOCK));
		CursorManager.ReadCountSPre readCount = cursorManager.getReadCountSPre();
		// Each record line is filled with the table's total count and its unread count from
		// ReadCountSPre.
		setText(R.id.harass_sms_des, getString(R.string.harass_log_des,
				cursorManager.getCount(CommDefs.HARASS_SMSTABLE), readCount.getNoReadCount(CommDefs.HARASSSMS)));
		setText(R.id.harass_call_des, getString(R.string.harass_log_des,
				cursorManager.getCount(CommDefs.HARASS_CALLTABLE), readCount.getNoReadCount(CommDefs.HARASSCALL)));
		setText(R.id.harass_black_des, getString(R.string.bleacklist_des, cursorManager.getCount(CommDefs.HARASS_BLACKTABLE)));
		setText(R.id.harass_white_des, getString(R.string.whitelist_des, cursorManager.getCount(CommDefs.HARASS_WHITETABLE)));
		setText(R.id.harass_keyword_des, getString(R.string.keyword_des, cursorManager.getCount(CommDefs.HARASS_KEYWORDTABLE)));
		// Uses the stored mode as an index into the same array as the popup.
		setText(R.id.harass_mode_text, getResources().getStringArray(R.array.harass_mode_list)[HarassBlocker.getMode(this)]);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
