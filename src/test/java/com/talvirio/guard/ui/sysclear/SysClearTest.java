/*
 * Covers process clear, its whitelist screen and cache clear on the Phone and RootDevice set up
 * for each test. Process and cache clear run with root and check both the screen (row count, top
 * bar text) and the device afterwards, by reopening the screen or by watching RootDevice files.
 * The whitelist test runs without root and checks what ProcessFilter saved. list() and tap()
 * supply the layout pass a ListView needs before its rows can be clicked.
 */
package com.talvirio.guard.ui.sysclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.sysclear.SysClearManager;

/** Process clear with its whitelist, and cache clear. */
public class SysClearTest extends HostTest {

	/**
	 * Laying out at 480 × 2000 creates row views for every row that fits. Rows beyond that height
	 * would have no view.
	 */
	private static ListView list(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static void tap(ListView list, int position) {
		// getChildAt counts the views on screen, so it matches the adapter position only while the
		// list is at its top, as it is right after list().
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void processClearKillsTheCheckedAppsThroughRootAndSparesTheWhitelist() throws Exception {
		Phone.reset(true);
		Phone.install("com.example.game", 0);
		Phone.install("com.example.mail", 0);
		Phone.run("com.example.game", "com.example.mail");
		// This second game process gives the game two pids. The list still expects two rows, one
		// per app.
		RootDevice.run(1003, "com.example.game", 2048);
		// mail is whitelisted in filter type 0 before the screen opens.
		new ProcessFilter(Phone.app(), 0).save(Arrays.asList("com.example.mail"));

		Activity a = Robolectric.setupActivity(ProcessClearActivity.class);
		ListView list = list(a, R.id.process_clear_list);
		assertEquals(2, list.getCount());
		a.findViewById(R.id.process_clear_all).performClick();
		// The list is laid out again after the clear so that its rows match the adapter.
		list.layout(0, 0, 480, 2000);
		// One row is left: the whitelisted mail, which the clear spared.
		assertEquals(1, list.getCount());
		String bar = ((TextView) a.findViewById(R.id.top_bar_info)).getText().toString();
		// startsWith is used because the bar text goes on after the count.
		assertTrue(bar.startsWith("1 apps running"));
		// a second tap finds nothing checked: the game's second process is not counted again
		a.findViewById(R.id.process_clear_all).performClick();
		assertEquals(bar, ((TextView) a.findViewById(R.id.top_bar_info)).getText().toString());
		// reopened, the list is the phone's: only the whitelisted app still runs
		Phone.waitFor(() -> list(Robolectric.setupActivity(ProcessClearActivity.class), R.id.process_clear_list)
				.getCount() == 1);
	}

	@Test
	public void whitelistScreenSavesTheTappedAppsWhenLeft() throws Exception {
		Phone.reset(false);
		Phone.install("com.example.game", 0);
		// A controller is used instead of setupActivity so that the test can run pause and stop
		// itself.
		ActivityController<ProcessClearWhiteListActivity> c = Robolectric.buildActivity(ProcessClearWhiteListActivity.class).setup();
		ListView list = list(c.get(), R.id.process_clear_white_list);
		int game = -1;
		// The order of the ApplicationInfo rows is not fixed, so the game's row is searched for.
		// game stays -1 if it is not found.
		for (int i = 0; i < list.getCount(); i++) {
			if ("com.example.game".equals(((android.content.pm.ApplicationInfo) list.getItemAtPosition(i)).packageName)) {
				game = i;
			}
		}
		tap(list, game);
		// The whitelist is expected to be saved on leaving, so pause and stop both run before the
		// ProcessFilter check.
		c.pause().stop();
		assertTrue(new ProcessFilter(Phone.app(), 0).contains("com.example.game"));
	}

	@Test
	public void cacheClearRemovesTheCheckedAppsCacheThroughRoot() throws Exception {
		Phone.reset(true);
		// The game has 3 × 1024 × 1024 = 3145728 bytes of cache, mail has 2048 and empty has none.
		// Only the two with cache are expected in the list.
		Phone.install("com.example.game", 3 * 1024 * 1024);
		Phone.install("com.example.mail", 2048);
		Phone.install("com.example.empty", 0);
		// The cache directories are real files under RootDevice, so the clear has something to
		// delete and the test can watch it go.
		RootDevice.file("/data/data/com.example.game/cache").mkdirs();
		RootDevice.file("/data/data/com.example.mail/cache").mkdirs();
		boolean[] done = new boolean[1];
		// The cache scan runs to completion before the screen opens. done is a one-element array
		// so that the anonymous observer can set it.
		SysClearManager.getInstance().getAppCacheInfo(new com.talvirio.guard.util.sysclear.CacheInfoObserver() {
			public void onUpdate(com.talvirio.guard.util.sysclear.AppCacheInfo data, int percent) {
			}

			public void onCompletion() {
				done[0] = true;
			}

			public void onClear(int size) {
			}
		});
		Phone.waitFor(() -> done[0]);

		Activity a = Robolectric.setupActivity(CacheClearActivity.class);
		ListView list = list(a, R.id.cache_clear_list);
		assertEquals(2, list.getCount());
		// 3145728 + 2048 = 3147776 bytes, about 3.002M, shown as 3M.
		assertEquals("2 apps with cache, 3M in total", ((TextView) a.findViewById(R.id.top_bar_info)).getText().toString());
		// The two rows come in no fixed order, so the game's index is read from row 0. After the
		// tap, only the game is expected to be cleared.
		int game = "com.example.game".equals(((com.talvirio.guard.util.sysclear.AppCacheInfo) list.getItemAtPosition(0)).mPackageName) ? 0 : 1;
		tap(list, game);
		a.findViewById(R.id.cache_clear_all).performClick();
		// The clear runs off the main thread, so the test waits for the game's cache directory to
		// disappear.
		Phone.waitFor(() -> !RootDevice.file("/data/data/com.example.game/cache").exists());
		assertTrue(RootDevice.file("/data/data/com.example.mail/cache").exists());
		list.layout(0, 0, 480, 2000);
		assertEquals(1, list.getCount());
		// Only mail's 2048 bytes are left, which shows as 2K.
		assertEquals("1 apps with cache, 2K in total", ((TextView) a.findViewById(R.id.top_bar_info)).getText().toString());
	}
}
