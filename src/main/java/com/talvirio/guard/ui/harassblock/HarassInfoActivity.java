/*
 * Hosts the intercepted SMS and call record pages as two tabs, SmsActivity at index 0 and
 * CallActivity at index 1. The "type" extra picks the tab shown first, defaulting to 0, and the
 * header back button closes the screen.
 */
package com.talvirio.guard.ui.harassblock;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;

/**
 * 拦截记录：短信和电话两个标签页。extra "type" 选开始的标签：0 短信，1 电话。
 */
public class HarassInfoActivity extends TabActivity implements HeaderView.OnHeaderClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harass_info);
		((HeaderView) findViewById(R.id.harass_header)).setOnHeaderClickListener(this);
		TabHost tab = getTabHost();
		tab.addTab(tab.newTabSpec("sms").setIndicator(getString(R.string.harass_sms))
				.setContent(new Intent(this, SmsActivity.class)));
		tab.addTab(tab.newTabSpec("call").setIndicator(getString(R.string.harass_call))
				.setContent(new Intent(this, CallActivity.class)));
		// The tabs must be added before this call, because the index follows the order of addTab.
		tab.setCurrentTab(getIntent().getIntExtra("type", 0));
	}

	@Override
	public void OnHeaderClick(View view, int option) {
		if (option == HeaderView.HEADER_BACK) {
			finish();
		}
	}
}
