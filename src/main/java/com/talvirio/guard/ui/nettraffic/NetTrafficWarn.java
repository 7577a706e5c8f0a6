/*
 * Shows a dialog-style screen whose title and message come from the launching intent's "title" and
 * "message" extras, and closes it when OK is pressed.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvirio.guard.R;

/**
 * 流量超限提醒（对话框样式），标题和内容来自 NetTrafficService 传入的 title、message。
 */
public class NetTrafficWarn extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic_warn);
		setTitle(getIntent().getStringExtra("title"));
		TextView message = (TextView) findViewById(R.id.nettraffic_warn_message);
		message.setText(getIntent().getStringExtra("message"));
		findViewById(R.id.nettraffic_warn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK view registers this listener, so any click here closes the screen.
		finish();
	}
}
