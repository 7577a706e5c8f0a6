/*
 * Drives the phone clean screen and the autorun manager through Robolectric and checks two things:
 * the texts on the screen, and the phone's state when it is read back by a freshly opened screen.
 * Each test first calls Phone.reset, because the managers it nulls and re-inits are singletons
 * shared by all tests. List rows are given a measure and layout pass by hand so that they exist as
 * child views to click.
 */
package com.talvirio.guard.ui.sysclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.model.CleanFinishListener;
import com.talvirio.guard.ui.autorun.AutorunActivity;
import com.talvirio.guard.ui.cleanshot.CleanMainActivity;
import com.talvirio.guard.util.ProcessFilter;

/** Phone clean and the autorun manager. */
public class CleanAutorunTest extends HostTest {

	@Test
	public void phoneCleanEndsTheRunningAppsThroughRootAndItsBackButtonCloses() throws Exception {
		Phone.reset(true);
		Phone.install("com.example.game", 0);
		Phone.install("com.example.mail", 0);
		// Each process from Phone.run takes 2048, so the two apps add up to 2 × 2048 = 4096, which
		// the clean reports as 4M.
		Phone.run("com.example.game", "com.example.mail");
		Activity a = Robolectric.setupActivity(CleanMainActivity.class);
		assertEquals("2 apps running", ((TextView) a.findViewById(R.id.autocount)).getText().toString());
		a.findViewById(R.id.bottom).performClick();
		// The clean first asks for confirmation in a dialog, and the positive button starts it.
		// The result arrives later, so the state text is polled through waitFor.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
		TextView state = (TextView) a.findViewById(R.id.clean_state);
		Phone.waitFor(() -> state.getText().toString().contains("memory freed"));
		assertEquals("2 apps closed, 4M of memory freed", state.getText().toString());
		assertEquals("0 apps still running", text(a, R.id.autocount));
		// Once the clean is done, the same bottom button closes the screen.
		a.findViewById(R.id.bottom).performClick();
		assertTrue(a.isFinishing());
		// A new screen counts the processes again, so zero here shows they really ended and not
		// just that the first screen's text changed.
		assertEquals("0 apps running", text(Robolectric.setupActivity(CleanMainActivity.class), R.id.autocount));
	}

	@Test
	public void theCleanFinishReachesTheScreenThatRegisteredLast() throws Exception {
		Phone.reset(false);
		CleanMainActivity first = Robolectric.setupActivity(CleanMainActivity.class);
		CleanMainActivity second = Robolectric.setupActivity(CleanMainActivity.class);
		// Each screen registers itself with the CleanFinishListener when it is created. The first
		// is removed here, so onChange should finish only the second and leave the first open.
		CleanFinishListener.getInstance(first).removeListener(first);
		CleanFinishListener.getInstance(second).onChange();
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
	}

	@Test
	public void autorunForbidsThroughPmAndALockedAppCannotBeChanged() throws Exception {
		Phone.reset(true);
		// A BOOT_COMPLETED receiver is what makes the game count as an app that starts by itself.
		Phone.bootReceiver(Phone.install("com.example.game", 0), "com.example.game.Boot");
		Activity a = Robolectric.setupActivity(AutorunActivity.class);
		TextView top = (TextView) a.findViewById(R.id.top_bar_info);
		assertEquals("1 apps start by themselves", top.getText().toString());
		ListView list = (ListView) a.findViewById(R.id.autorun_list);
		// A ListView creates its row views only in layout; without this pass, getChildAt(0) would
		// be null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		CheckBox lock = (CheckBox) list.getChildAt(0).findViewById(R.id.app_lock_unlock);
		CheckBox allow = (CheckBox) list.getChildAt(0).findViewById(R.id.app_allow_forbid);

		// Locking puts the package into the ProcessFilter of type 0 and makes the allow/forbid box
		// unclickable. The test unlocks again before it taps forbid.
		lock.performClick();
		assertTrue(new ProcessFilter(a, 0).contains("com.example.game"));
		assertFalse(allow.isClickable());
		lock.performClick();
		// Forbidding the app's boot start drops the count in the top bar to 0 at once.
		allow.performClick();
		assertEquals("0 apps start by themselves", top.getText().toString());
		// reopened, the screen reads the state back from the phone
		Phone.waitFor(() -> text(Robolectric.setupActivity(AutorunActivity.class), R.id.top_bar_info)
				.equals("0 apps start by themselves"));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
