/*
 * Shows the current emergency number and opens SetPasswordActivity to change the password and
 * number; the text is set in onResume so it updates after returning.
 */
package com.talvirio.guard.ui.preventsteal;

import android.content.Intent;
import android.view.View;

import com.talvirio.guard.R;

/**
 * 防盗设置：显示紧急号码，可重新设置密码和紧急号码（向导的第二、三步）
 */
public class SaftySettingActivity extends SaftyInfoBase {

	@Override
	protected void onResume() {
		super.onResume();
		infoText.setText(getString(R.string.safty_setting_explain, getUrgencyNum()));
		infoBtn.setText(R.string.safty_setting_change);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, SetPasswordActivity.class));
	}
}
