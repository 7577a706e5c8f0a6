/*
 * Edits the traffic-warning settings. onCreate reads the on/off flag and the daily and monthly
 * limits into the views. Only the save button writes all three back to preferences and closes the
 * screen, so leaving with back keeps the stored values. An empty limit field and a stored
 * Integer.MAX_VALUE map onto each other through getLimit and setLimit.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.SharedPreferenceUtil;

/**
 * 流量预警设置：开关与每日、每月上限（MB），NetTrafficService 按这些键读取。
 */
public class NetTrafficSetting extends Activity implements HeaderView.OnHeaderClickListener, View.OnClickListener {
	private static final String WARNING_ONOFF = "warning_OnOff";
	private static final String WARNING_DAY = "warning_day";
	private static final String WARNING_MONTH = "warning_month";

	/**
	 * Check box for WARNING_ONOFF. setDefaultChecked seeds it, the onoff row flips it, and save
	 * reads it.
	 */
	private CheckBoxView mWarnCheck;
	private EditText mDayET;
	private EditText mMonthET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic_setting);
		HeaderView header = (HeaderView) findViewById(R.id.nettraffic_setting_header);
		header.setOnHeaderClickListener(this);

		mWarnCheck = (CheckBoxView) findViewById(R.id.nettraffic_setting_check);
		// Starts as off when the key was never written.
		mWarnCheck.setDefaultChecked(SharedPreferenceUtil.getBooleanPref(this, WARNING_ONOFF, false));
		mDayET = (EditText) findViewById(R.id.nettraffic_setting_day);
		mDayET.setText(getLimit(WARNING_DAY));
		mMonthET = (EditText) findViewById(R.id.nettraffic_setting_month);
		mMonthET.setText(getLimit(WARNING_MONTH));

		findViewById(R.id.nettraffic_setting_onoff).setOnClickListener(this);
		findViewById(R.id.nettraffic_setting_save).setOnClickListener(this);
	}

	/** Integer.MAX_VALUE is the service's "no limit"; it shows as an empty field. */
	private String getLimit(String key) {
		int mb = SharedPreferenceUtil.getIntPref(this, key, Integer.MAX_VALUE);
		return mb == Integer.MAX_VALUE ? "" : String.valueOf(mb);
	}

	/**
	 * Inverse of getLimit. An empty field stores Integer.MAX_VALUE, otherwise the parsed number.
	 * So "500" stores 500, and "" stores MAX_VALUE, which getLimit turns back into "".
	 */
	private void setLimit(String key, EditText et) {
		String mb = et.getText().toString();
		SharedPreferenceUtil.setIntPref(this, key, mb.equals("") ? Integer.MAX_VALUE : Integer.parseInt(mb));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nettraffic_setting_onoff:
			// Clicking anywhere on the row flips the box, but nothing is written until save.
			mWarnCheck.setChecked(!mWarnCheck.isChecked());
			break;
		case R.id.nettraffic_setting_save:
			SharedPreferenceUtil.setBooleanPref(this, WARNING_ONOFF, mWarnCheck.isChecked());
			setLimit(WARNING_DAY, mDayET);
			setLimit(WARNING_MONTH, mMonthET);
			// Closes only after all three values are stored.
			finish();
			break;
		}
	}

	@Override
	public void OnHeaderClick(View view, int which) {
		if (which == HeaderView.HEADER_BACK) {
			finish();
		}
	}
}
