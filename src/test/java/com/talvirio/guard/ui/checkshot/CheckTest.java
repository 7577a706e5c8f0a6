/*
 * Drives the phone check screen against a simulated phone set up through Phone. Each test resets
 * the phone, installs and runs apps, then calls check(), which runs the scan and waits for it to
 * end. The first test reads the eight result items from the two grids and taps each one to record
 * which screen it opens. The second whitelists one app, runs the one-key clear and checks what is
 * still running and cached.
 */
package com.talvirio.guard.ui.checkshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.sysclear.Phone;
import com.talvirio.guard.ui.sysclear.ProcessClearActivity;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.checkshot.CheckEntity;
import com.talvirio.guard.util.sysclear.SysClearManager;

/** The one-tap check, one-key clear, and each item opening its screen. */
public class CheckTest extends HostTest {

	/**
	 * Returns only once the check button reads "One-key clear", which marks the scan as done;
	 * callers may tap the same button again to start the clear.
	 */
	private static Activity check() throws Exception {
		// no frames: the clear animations restart each other and would loop on the test's clock
		ShadowChoreographer.setPaused(true);
		Activity a = Robolectric.setupActivity(CheckActivity.class);
		Button button = (Button) a.findViewById(R.id.check);
		button.performClick();
		Phone.waitFor(() -> button.getText().toString().equals("One-key clear"));
		return a;
	}

	private static List<CheckEntity> items(Activity a) {
		List<CheckEntity> items = new ArrayList<CheckEntity>();
		// The upper grid comes first, then the lower, so list index follows screen order: index 0
		// is the memory item, 1 the cache item, and so on.
		for (int id : new int[] { R.id.upview, R.id.downview }) {
			GridView grid = (GridView) a.findViewById(id);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				items.add((CheckEntity) grid.getAdapter().getItem(i));
			}
		}
		return items;
	}

	@Test
	public void checkFillsTheEightItemsAndEachOpensItsScreen() throws Exception {
		Phone.reset(true);
		// The boot receiver makes this the one app that starts by itself, and its install figure
		// of 3*1024*1024 is what item 1 is expected to show as "3M".
		Phone.bootReceiver(Phone.install("com.example.game", 3 * 1024 * 1024), "com.example.game.Boot");
		Phone.run("com.example.game");
		Activity a = check();

		List<CheckEntity> items = items(a);
		assertEquals(8, items.size());
		assertTrue(items.get(0).onCheckStr.endsWith("% of memory in use"));
		assertEquals("3M", items.get(1).onCheckStr);
		assertEquals("1 apps start by themselves", items.get(3).onCheckStr);
		assertEquals("Anti-theft is off", items.get(5).onCheckStr);
		List<String> opened = new ArrayList<String>();
		for (int id : new int[] { R.id.upview, R.id.downview }) {
			GridView grid = (GridView) a.findViewById(id);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// State 2 is expected on every item once the check has finished.
				assertEquals(2, ((CheckEntity) grid.getAdapter().getItem(i)).state);
				// Each tap must start one activity; getNextStartedActivity pops it, so the opened
				// list keeps the grid order.
				grid.performItemClick(null, i, i);
				opened.add(shadowOf(a).getNextStartedActivity().getComponent().getShortClassName());
			}
		}
		assertEquals(Arrays.asList(".ui.sysclear.ProcessClearActivity", ".ui.sysclear.CacheClearActivity",
				".ui.appmgr.AppInstalledActivity", ".ui.autorun.AutorunActivity", ".ui.nettraffic.NetTraffic",
				".ui.preventsteal.SaftyMainActivity", ".ui.notificationmgr.NotificationMainActivity",
				".ui.perm.PermMainActivity"), opened);
	}

	@Test
	public void oneKeyClearEmptiesTheCacheAndEndsEveryAppButTheWhitelisted() throws Exception {
		Phone.reset(true);
		Phone.install("com.example.game", 4096);
		Phone.install("com.example.mail", 0);
		Phone.run("com.example.game", "com.example.mail");
		// The whitelist is saved before the check, so the clear that follows reads it.
		new ProcessFilter(Phone.app(), 0).save(Arrays.asList("com.example.mail"));
		Activity a = check();
		// Only the game has a cache (4096 against 0), so the scan finds one entry.
		assertEquals(1, SysClearManager.getInstance().getAppCacheInfoList().size());

		// The same button, now labelled "One-key clear", starts the clear.
		a.findViewById(R.id.check).performClick();
		TextView up = (TextView) a.findViewById(R.id.textup);
		Phone.waitFor(() -> up.getText().toString().equals("Phone optimized"));
		// A new process screen reads what is still running after the clear, and only the
		// whitelisted mail app may remain.
		ListView running = (ListView) Robolectric.setupActivity(ProcessClearActivity.class).findViewById(R.id.process_clear_list);
		assertEquals(1, running.getCount());
		assertEquals("com.example.mail", ((PackageInfo) running.getAdapter().getItem(0)).packageName);
		assertTrue(SysClearManager.getInstance().getAppCacheInfoList().isEmpty());
		assertEquals("Check again", ((Button) a.findViewById(R.id.check)).getText().toString());
	}
}
