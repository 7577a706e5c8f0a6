/*
 * Shows an explanation. On the button press it fetches coordinates through GetLocations on a
 * worker thread and posts the result text back to the UI thread.
 */
package com.talvirio.guard.ui.preventsteal;

import android.os.Bundle;
import android.view.View;

import com.talvirio.guard.R;
import com.talvirio.guard.util.preventsteal.GetLocations;

import java.util.ArrayList;

/**
 * 手机定位：显示本机最近一次的位置
 */
public class PhoneLbsActivity extends SaftyInfoBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		infoText.setText(R.string.lbs_explain);
		infoBtn.setText(R.string.lbs_locate);
	}

	@Override
	public void onClick(View v) {
		// Each press starts a new thread. The lookup stays off the UI thread, and only the final
		// setText runs on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Double> xy = new GetLocations(PhoneLbsActivity.this).getXandY();
				// A null list shows lbs_none; otherwise elements 0 and 1 fill the lbs_position
				// format.
				final String text = xy == null ? getString(R.string.lbs_none)
						: getString(R.string.lbs_position, xy.get(0), xy.get(1));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						infoText.setText(text);
					}
				});
			}
		}).start();
	}
}
