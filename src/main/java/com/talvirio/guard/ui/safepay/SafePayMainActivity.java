/*
 * An entry screen where tapping the safepaylineaer layout opens SafePayActivity.
 */
package com.talvirio.guard.ui.safepay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;

/**
 * 安全支付主入口
 * 
 * 
 */
public class SafePayMainActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safepay_main);
		LinearLayout saveLayout = (LinearLayout) findViewById(R.id.safepaylineaer);
		// The whole layout acts as the button. The list is started with startActivity, so no
		// result comes back here.
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SafePayMainActivity.this,
						SafePayActivity.class);
				SafePayMainActivity.this.startActivity(i);
			}
		});
	}
}
