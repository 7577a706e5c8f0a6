/*
 * Tests NetTrafficService's count of mobile bytes received per day and per period, and its
 * rollover on a new day or settlement day. They also test its ongoing notification and its
 * unregistering on destroy. Today comes from ShadowCalendarUtil, and traffic from the TrafficStats
 * shadow's mobile receive counter. download() raises that counter, calls the listener that the
 * service registered with the telephony manager, and drains the main looper. reset() runs before
 * each test, and it is public and static, like startService() and download(), so other tests can
 * drive the service the same way.
 */
package com.talvirio.guard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.ui.view.NotificationSystem;
import com.talvirio.guard.util.CalendarUtil;
import com.talvirio.guard.util.ShadowCalendarUtil;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;
import com.talvirio.guard.util.setting.SettingManager;

/** Counting and rollover, and the ongoing notification. */
@Config(shadows = ShadowCalendarUtil.class, instrumentedPackages = "com.talvirio.guard.util.CalendarUtil")
public class NetTrafficServiceTest extends HostTest {
	public static final long MB = 1024 * 1024;
	/**
	 * Running value of the mobile receive counter; the 1000 set by reset() never shows in the
	 * tests' totals, which are exact MB multiples, so only increases after the service starts are
	 * counted.
	 */
	private static int sRx;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@After
	public void resetClock() {
		ShadowCalendarUtil.reset();
	}

	/** Empties the phone and the process-wide singletons that keep an earlier test's context. */
	public static void reset() throws Exception {
		RootDevice.reset();
		ShadowCalendarUtil.reset();
		// These statics keep a context from an earlier test; nulling them makes the next
		// getInstance build against the current application.
		for (Class<?> c : new Class<?>[] { NetTrafficManager.class, CursorManager.class })
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		ReflectionHelpers.setStaticField(NotificationSystem.class, "singleton", null);
		ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(NotificationModel.class, "mInstance", null);
		ReflectionHelpers.setStaticField(GuardService.class, "sServiceAlive", false);
		((List<?>) ReflectionHelpers.getStaticField(CursorManager.class, "sListeners")).clear();
		sRx = 1000;
		ShadowTrafficStats.setMobileRxBytes(sRx);
		ShadowTrafficStats.setMobileTxBytes(0);
	}

	/** Starts the service and lets bindService reach it; returns its binder. */
	public static INetTrafficService startService() {
		Context app = RuntimeEnvironment.getApplication();
		NetTrafficService service = Robolectric.buildService(NetTrafficService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, NetTrafficService.class), service.onBind(null));
		return INetTrafficService.Stub.asInterface(service.onBind(null));
	}

	/** The phone receives bytes over mobile data and tells the listeners. */
	public static void download(long bytes) {
		// TrafficStats reports a running total, so the counter is raised by the delta and usage
		// comes from the difference.
		sRx += bytes;
		ShadowTrafficStats.setMobileRxBytes(sRx);
		Context app = RuntimeEnvironment.getApplication();
		// getListener returns what the service registered, so startService must come first;
		// DATA_ACTIVITY_IN is the event delivered.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener()
				.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dataActivityKeepsTodaysTotal() throws Exception {
		INetTrafficService service = startService();
		download(3 * MB);
		download(1 * MB);
		// 3 MB plus 1 MB gives 4 MB for today, for today's date key and for the month.
		assertEquals(4 * MB, service.getTodayUsed());
		assertEquals(4 * MB, service.getDayUsed(CalendarUtil.getDate(null)));
		assertEquals(4 * MB, service.getMonthUsed());
		// a restarted service goes on from the stored row
		INetTrafficService again = startService();
		download(2 * MB);
		assertEquals(6 * MB, again.getTodayUsed());
	}

	@Test
	public void newDayStartsARowAndNewPeriodDropsTheAdjustment() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Today is set to the day before settlement day 15, with a 7 MB month adjustment stored.
		ShadowCalendarUtil.setToday(2027, 3, 14);
		NetTrafficUtil.setSettlementDay(app, 15);
		NetTrafficUtil.setMonthUsedAdjust(app, 7 * MB);
		INetTrafficService service = startService();
		download(2 * MB);

		ShadowCalendarUtil.setToday(2027, 3, 15);
		// A time tick makes the service see the changed day; draining the looper delivers it
		// before the next download.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		download(1 * MB);
		// On the settlement day the adjustment is reset to 0, the previous day's row keeps its 2
		// MB, and today and the month both hold only the 1 MB that followed.
		assertEquals(0, NetTrafficUtil.getMonthUsedAdjust(app));
		assertEquals(2 * MB, service.getDayUsed("20270314"));
		assertEquals(1 * MB, service.getTodayUsed());
		assertEquals(1 * MB, service.getMonthUsed());

		// a new day inside the period keeps the adjustment
		NetTrafficUtil.setMonthUsedAdjust(app, 5 * MB);
		ShadowCalendarUtil.setToday(2027, 3, 16);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		download(1 * MB);
		assertEquals(5 * MB, NetTrafficUtil.getMonthUsedAdjust(app));
		// The month sums 1 MB and 1 MB to 2 MB; the stored 5 MB adjustment is not included in
		// getMonthUsed.
		assertEquals(2 * MB, service.getMonthUsed());
	}

	@Test
	public void ongoingNotificationShowsBlockedCountsAndTraffic() {
		Context app = RuntimeEnvironment.getApplication();
		// Unread count 2 is set under 1 and 3 under 0; the asserts show them as calltext and
		// messagetext.
		CursorManager.getInstance(app).getReadCountSPre().setNoReadCount(1, 2);
		CursorManager.getInstance(app).getReadCountSPre().setNoReadCount(0, 3);
		NetTrafficUtil.setMonthTotal(app, 100 * MB);
		startService();
		download(4 * MB);

		View view = notificationView(app);
		assertEquals("2", text(view, R.id.calltext));
		assertEquals("3", text(view, R.id.messagetext));
		// 100 MB total minus 4 MB used gives remaining 96M.
		assertEquals("Today 4M · remaining 96M", text(view, R.id.trafficcount));

		// harassment blocking turned off: the counts go and the listener is dropped; an earlier
		// owner's leaving does not take the notification's switch listener with it
		NotificationModel.getInstance(app).removeListener(flag -> { });
		SettingManager.getInstance(app).saveSettingFromName("3", false);
		NotificationModel.getInstance(app).onChange(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, notificationView(app).findViewById(R.id.harass).getVisibility());
		// The notification must also leave CursorManager's static listener list.
		assertFalse(((List<?>) ReflectionHelpers.getStaticField(CursorManager.class, "sListeners"))
				.contains(NotificationSystem.getInstacnce(app)));
	}

	@Test
	public void aDestroyedServiceStopsListening() {
		Context app = RuntimeEnvironment.getApplication();
		// Created and destroyed at once, without startService or any download.
		Robolectric.buildService(NetTrafficService.class).create().destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE,
				shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
		for (ShadowApplication.Wrapper w : shadowOf((Application) app).getRegisteredReceivers())
			assertFalse(w.broadcastReceiver.getClass().getName().startsWith(NetTrafficService.class.getName()));
	}

	private static View notificationView(Context app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(NotificationSystem.id);
		// Every lookup asserts the ongoing flag; the remote views are inflated into a throwaway
		// FrameLayout to read their texts.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
