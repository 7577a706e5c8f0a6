/*
 * Shows the new account's name and password taken from the intent extras. The OK button reports
 * success to the caller and closes.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvirio.guard.R;

/** 自动注册成功：显示账号和密码（extras name、pass），确定后返回。 */
public class RegisterSuccessActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_register_success);
		((TextView) findViewById(R.id.register_name)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.register_pass)).setText(getIntent().getStringExtra("pass"));
		findViewById(R.id.register_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is set before finish so the caller's onActivityResult sees RESULT_OK.
				// Leaving with the back key gives the default cancelled result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
