/*
 * Shows the SIM-change explanation with the emergency number; the button is hidden, so onClick has
 * nothing to do.
 */
package com.talvirio.guard.ui.preventsteal;

import android.view.View;

import com.talvirio.guard.R;

/**
 * 更换SIM卡提示：开机后SIM卡序列号与开启防盗时不同，就发短信给紧急号码（ChangeCardThread）
 */
public class SimMonitoringActivity extends SaftyInfoBase {

	@Override
	protected void onResume() {
		super.onResume();
		infoText.setText(getString(R.string.simmonitor_explain, getUrgencyNum()));
		infoBtn.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
	}
}
