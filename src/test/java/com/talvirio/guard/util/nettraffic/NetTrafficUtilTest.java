/*
 * Fixes today through ShadowCalendarUtil and the settlement day through NetTrafficUtil, then reads
 * the billing period's first and last dates as yyyyMMdd strings. The clock is reset after each
 * test so a fixed date does not leak into other tests.
 */
package com.talvirio.guard.util.nettraffic;

import static org.junit.Assert.assertArrayEquals;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.util.ShadowCalendarUtil;

/** The billing period around a given day: its first and last dates. */
@Config(shadows = ShadowCalendarUtil.class, instrumentedPackages = "com.talvirio.guard.util.CalendarUtil")
public class NetTrafficUtilTest extends HostTest {

	@After
	public void resetClock() {
		ShadowCalendarUtil.reset();
	}

	private static String[] period(int year, int month, int day, int settlementDay) {
		Context app = RuntimeEnvironment.getApplication();
		// Today and the settlement day are both set before the reads, since getMonthStart and
		// getMonthEnd depend on both.
		ShadowCalendarUtil.setToday(year, month, day);
		NetTrafficUtil.setSettlementDay(app, settlementDay);
		return new String[] { NetTrafficUtil.getMonthStart(app), NetTrafficUtil.getMonthEnd(app) };
	}

	@Test
	public void periodEndsOnTheLastDayOfAShortMonth() {
		// Settlement day 31 on Feb 10: the period began Jan 31, and since February has no 31st it
		// ends on its last day, the 28th in 2027 and the 29th in the leap year 2028.
		assertArrayEquals(new String[] { "20270131", "20270228" }, period(2027, 2, 10, 31));
		assertArrayEquals(new String[] { "20280131", "20280229" }, period(2028, 2, 10, 31));
		// the next period starts the day after
		assertArrayEquals(new String[] { "20270301", "20270330" }, period(2027, 3, 1, 31));
	}

	@Test
	public void periodStartsOnTheSettlementDayAndCrossesTheYear() {
		// Settlement day 15: Jan 14 still belongs to the period that began the previous Dec 15,
		// while Dec 15 itself starts a new period that ends on Jan 14 of the next year.
		assertArrayEquals(new String[] { "20261215", "20270114" }, period(2027, 1, 14, 15));
		assertArrayEquals(new String[] { "20271215", "20280114" }, period(2027, 12, 15, 15));
	}
}
