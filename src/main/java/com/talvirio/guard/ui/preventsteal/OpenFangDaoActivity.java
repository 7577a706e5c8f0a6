/*
 * First page of the anti-theft setup. It registers itself with the SaftyEngine singleton, lets the
 * back button close it, and sends the next button on to SetPasswordActivity.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.HeaderView.OnHeaderClickListener;
import com.talvirio.guard.util.preventsteal.SaftyEngine;

/**
 * 开启防盗向导第一步：功能说明
 */
public class OpenFangDaoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_openanti_theft1);
		SaftyEngine.getInstance().addActivity(this);
		HeaderView header = (HeaderView) findViewById(R.id.openSafty1_header);
		header.setOnHeaderClickListener(new OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This page is not finished, so back from the password page returns here.
				startActivity(new Intent(OpenFangDaoActivity.this, SetPasswordActivity.class));
			}
		});
	}
}
