/*
 * Runs the whole app as one Robolectric test. It prepares the host, resets RootDevice, starts the
 * stub server, binds GuardService and NetTrafficService and sets the gamecenter preference from
 * the system property. It then launches the activity named by the package's launch intent and
 * drains the looper, and may tap a side-menu entry chosen by the page property. It prints every
 * visible nonblank text of the window and saves a PNG of the decor view. The server is stopped in
 * finally even if a step throws.
 */
package com.talvirio.guard;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.ui.widget.Panel;
import com.talvirio.guard.stubs.StubServer;
import com.talvirio.guard.util.SharedPreferenceUtil;

/**
 * The start: plays the host's part. It starts the launcher activity that the manifest names, lets its looper
 * run, prints the texts on screen and writes a PNG of the window to target/. With -Dpage=N it first taps
 * side-menu entry N. The server and rooted-phone stand-ins of stubs/ stand in for the outside world.
 * Run it with: mvn -q test -Dtest=Start [-Dpage=N] [-Dgamecenter=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HostTest.host();
		RootDevice.reset();
		StubServer server = StubServer.start();
		HostTest.bindServices(GuardService.class, NetTrafficService.class);
		// -Dgamecenter=true: the settings page's game-center switch turned on beforehand.
		SharedPreferenceUtil.setBooleanPref(RuntimeEnvironment.getApplication(), "gamecenter",
				Boolean.getBoolean("gamecenter"));
		try {
			// The launcher class is not fixed here: the launch intent names it, and it is loaded
			// by name and built with that intent.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
					launch.getComponent().getClassName());
			// setup() takes the activity through its lifecycle to visible before the looper is
			// drained.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			idle();
			// page defaults to -1, meaning no tap; a value of 0 or more taps that entry and names
			// the file start-page-N.png.
			int page = Integer.getInteger("page", -1);
			if (page >= 0) {
				tapMenu(activity, page);
			}
			View window = activity.getWindow().getDecorView();
			System.out.println("== " + activity.getClass().getName() + (page >= 0 ? " page " + page : ""));
			printTexts(window);
			File png = new File("target", page >= 0 ? "start-page-" + page + ".png" : "start.png");
			save(window, png);
			System.out.println("== screen written to " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** Taps entry N of the side menu, as a user does: the menu opens, then the entry is tapped. */
	static void tapMenu(Activity activity, int index) {
		((Panel) activity.findViewById(R.id.leftPanel)).setOpen(true, false);
		// Measured and laid out at a fixed 600 by 4000, so the grid has a size even if the window
		// has not laid it out.
		GridView grid = (GridView) activity.findViewById(R.id.menugrid);
		grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 600, 4000);
		// The item view is made by the adapter itself, not taken from the grid, and its button's
		// click runs the entry's listener.
		View item = grid.getAdapter().getView(index, null, grid);
		item.findViewById(R.id.slidemenu_behind_button).performClick();
		idle();
	}

	static void idle() {
		// idleFor moves the main looper's clock one second ahead, so posts delayed within that
		// time also run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static void printTexts(View view) {
		// A view that is not visible is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				System.out.println(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	static void save(View view, File png) throws Exception {
		// Clamped to at least 1 pixel each way, because createBitmap rejects a zero size, which a
		// window that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
