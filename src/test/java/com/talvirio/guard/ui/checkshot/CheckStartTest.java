/*
 * Runs the full phone check on packages set up through Phone, then reads the result tables and
 * follows the results into the autorun screen. The first test counts findings, opens the result
 * activity, forbids autorun and feeds the result code back to the check, which then finishes. The
 * second test cancels a check partway through, restarts it and makes sure only one run keeps
 * updating the screen.
 */
package com.talvirio.guard.ui.checkshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.autorun.AutorunActivity;
import com.talvirio.guard.ui.sysclear.Phone;

/** The full check: tables, results, forbidding autorun through root. */
public class CheckStartTest extends HostTest {

	/**
	 * Returns the second cell's text in the given table row; the first cell is taken to be the
	 * label.
	 */
	private static String cell(Activity a, int table, int row) {
		TableRow r = (TableRow) ((TableLayout) a.findViewById(table)).getChildAt(row);
		return ((TextView) r.getChildAt(1)).getText().toString();
	}

	@Test
	public void fullCheckCountsRiskyAppsAndForbidsAutorunFromItsResults() throws Exception {
		Phone.reset(true);
		PackageInfo game = Phone.install("com.example.game", 0, Manifest.permission.READ_SMS,
				Manifest.permission.SEND_SMS);
		PackageInfo mail = Phone.install("com.example.mail", 0, Manifest.permission.READ_CONTACTS);
		Phone.bootReceiver(game, "com.example.game.Boot");
		Phone.bootReceiver(mail, "com.example.mail.Boot");
		// Of the two boot receivers, only the game's is left enabled.
		Phone.app().getPackageManager().setComponentEnabledSetting(new ComponentName("com.example.mail",
				"com.example.mail.Boot"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

		Activity a = Robolectric.setupActivity(CheckStartActivity.class);
		TextView state = (TextView) a.findViewById(R.id.text1);
		Phone.waitFor(() -> state.getText().toString().equals("Check finished"));
		// risky software counts every app of every permission group: 3 entries in 3 groups
		assertEquals("3 found", cell(a, R.id.optimize, 0));
		// This row's count is 1, against 3 in row 0.
		assertEquals("1 found", cell(a, R.id.optimize, 1));
		// Nine safety rows, with the first reading "On" and the last "Off".
		assertEquals(9, ((TableLayout) a.findViewById(R.id.safety)).getChildCount());
		assertEquals("On", cell(a, R.id.safety, 0));
		assertEquals("Off", cell(a, R.id.safety, 8));

		a.findViewById(R.id.control2).performClick();
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		Activity result = Robolectric.buildActivity(CheckResultActivity.class, next.intent).setup().get();
		// The result activity is built from the intent the check started for a result, and it
		// lists 5 entries.
		assertEquals(5, ((ListView) result.findViewById(R.id.checkshot_result_list)).getAdapter().getCount());
		Button forbid = (Button) result.findViewById(R.id.checkshot_result_button);
		assertEquals("Forbid autorun", forbid.getText().toString());
		forbid.performClick();
		Activity autorun = Robolectric.setupActivity(AutorunActivity.class);
		// After Forbid, the autorun screen reports no apps that start by themselves.
		assertEquals("0 apps start by themselves",
				((TextView) autorun.findViewById(R.id.top_bar_info)).getText().toString());
		assertEquals(1, shadowOf(result).getResultCode());
		// Result code 1 returned to the check makes it finish.
		shadowOf(a).receiveResult(next.intent, 1, new Intent());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aCheckRestartedAfterACancelRunsAlone() throws Exception {
		Phone.reset(false);
		Phone.install("com.example.game", 0, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS);
		Activity a = Robolectric.setupActivity(CheckStartActivity.class);
		ProgressBar bar = (ProgressBar) a.findViewById(R.id.dealbar);
		// Cancels only after the bar passes 10, so the first run is really under way.
		Phone.waitFor(() -> bar.getProgress() > 10);
		a.findViewById(R.id.control).performClick();
		View restart = a.findViewById(R.id.control2);
		Phone.waitFor(() -> restart.getVisibility() == View.VISIBLE);
		restart.performClick();
		TextView state = (TextView) a.findViewById(R.id.text1);
		TextView name = (TextView) a.findViewById(R.id.text2);
		Phone.waitFor(() -> state.getText().toString().equals("Check finished"));
		String end = name.getText().toString();
		// About one second of polling after the finish: the item name must not change, which would
		// happen if the cancelled run were still posting.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(end, name.getText().toString());
		}
		// Still nine rows, so the restarted check did not add its rows on top of the first one's.
		assertEquals(9, ((TableLayout) a.findViewById(R.id.safety)).getChildCount());
	}
}
