/*
 * Collects the password, the repeated password and the emergency number and checks them in order.
 * On success it stores the password and number in preferences and moves on to EffectivedActivity.
 * The number field is prefilled from the stored value, so the page also serves for changing
 * existing settings.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.HeaderView.OnHeaderClickListener;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.preventsteal.SaftyEngine;

/**
 * 开启防盗向导第二步：设置防盗密码和紧急号码
 */
public class SetPasswordActivity extends Activity implements OnClickListener {
	private EditText password;
	private EditText passwordAgain;
	private EditText urgencyNum;
	private SharedpreferenceManager sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_openanti_theft2);
		SaftyEngine.getInstance().addActivity(this);
		sp = new SharedpreferenceManager(this);
		HeaderView header = (HeaderView) findViewById(R.id.openSafty1_header);
		header.setOnHeaderClickListener(new OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		password = (EditText) findViewById(R.id.password);
		passwordAgain = (EditText) findViewById(R.id.password_again);
		urgencyNum = (EditText) findViewById(R.id.urgencyNum);
		urgencyNum.setText(sp.getSHaredpreferencesStringValue("urgencyNum"));
		findViewById(R.id.next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String psd = password.getText().toString();
		String number = urgencyNum.getText().toString();
		// 0 means no error; resource ids are never 0, so any value set below marks a failure.
		int error = 0;
		// Checks stop at the first failure: an empty password is reported before a mismatch, and a
		// mismatch before a bad number.
		if (psd.length() == 0) {
			error = R.string.setpsd_empty;
		} else if (!psd.equals(passwordAgain.getText().toString())) {
			error = R.string.setpsd_different;
		} else if (number.length() != 11) {
			error = R.string.setpsd_number_error;
		}
		if (error != 0) {
			CustomToast toast = new CustomToast(this);
			toast.makeCustomText(this, getString(error), Toast.LENGTH_SHORT);
			return;
		}
		// Written only after every check passes, so a failed attempt leaves the stored values
		// unchanged.
		sp.editSharedpreferenceString("password", psd);
		sp.editSharedpreferenceString("urgencyNum", number);
		startActivity(new Intent(this, EffectivedActivity.class));
	}
}
