/*
 * On the button press, reads the stored emergency number and password and starts an
 * InformUrgencyNumber thread that sends the password text to that number.
 */
package com.talvirio.guard.ui.preventsteal;

import android.view.View;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.util.InformUrgencyNumber;

/**
 * 找回密码：把防盗密码发短信到紧急号码
 */
public class RetrievePsdActivity extends SaftyInfoBase {

	@Override
	protected void onResume() {
		super.onResume();
		infoText.setText(getString(R.string.retrieve_explain, getUrgencyNum()));
		infoBtn.setText(R.string.feedback_send);
	}

	@Override
	public void onClick(View v) {
		String number = sp.getSHaredpreferencesStringValue("urgencyNum");
		CustomToast toast = new CustomToast(this);
		// With no stored number, nothing is sent and a prompt to turn on anti-theft is shown
		// instead.
		if (number == null) {
			toast.makeCustomText(this, getString(R.string.please_open_safty), Toast.LENGTH_SHORT);
			return;
		}
		new InformUrgencyNumber(number, getString(R.string.youSaftyPsd)
				+ sp.getSHaredpreferencesStringValue("password"), this).start();
		// Shown right after the thread starts, not after delivery.
		toast.makeCustomText(this, getString(R.string.retrieve_sent), Toast.LENGTH_SHORT);
	}
}
