/*
 * Power-management start screen with two tappable rows: one opens the mode list screen, the other
 * tries to open the system Settings battery-usage page through an explicit component.
 */
package com.talvirio.guard.ui.powermgr;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;

public class PowerMainActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powermgr_main);
		LinearLayout saveLayout = (LinearLayout) this
				.findViewById(R.id.savemodelineaer);
		// Starts the mode list with no extras, because that screen loads its own switch state and
		// saved modes.
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(PowerMainActivity.this,
						PowerModeActivity.class);
				startActivity(i);
			}
		});
		LinearLayout batteryLayout = (LinearLayout) this
				.findViewById(R.id.batterylinear);
		batteryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBatteryList();
			}
		});
	}

	/**
	 * Uses a MAIN/LAUNCHER intent with a fixed Settings component, and catches both
	 * ActivityNotFoundException and SecurityException without acting on them, so the user stays on
	 * this screen.
	 */
	private void checkBatteryList() {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The Settings battery page is named by explicit component; on a device without that
		// activity, or where it is not exported, the tap does nothing.
		ComponentName cn = new ComponentName("com.android.settings",
				"com.android.settings.fuelgauge.PowerUsageSummary");
		intent.setComponent(cn);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		} catch (SecurityException e) {
		}
	}
}
