/*
 * Replaces CalendarUtil's clock-reading static methods so they answer from a fixed calendar that
 * setToday installs and reset clears. Every method starts from a copy of that calendar, so callers
 * can move the copy they get without moving today. getDate hands the formatting on to the real
 * CalendarUtil.getDate(year, month, day). Months are 1-based at this boundary and 0-based inside
 * Calendar.
 */
package com.talvirio.guard.util;

import java.util.Calendar;
import java.util.Date;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test clock: CalendarUtil's "today" is the date a test sets (the real today until then). Use with
 * {@code @Config(shadows = ShadowCalendarUtil.class, instrumentedPackages = "com.talvirio.guard.util.CalendarUtil")}.
 */
@Implements(CalendarUtil.class)
public class ShadowCalendarUtil {
	private static Calendar sToday;

	public static void setToday(int year, int month, int day) {
		sToday = Calendar.getInstance();
		// clear() drops the current time's fields, so only the date that was set and 12:00 remain.
		sToday.clear();
		sToday.set(year, month - 1, day, 12, 0);
	}

	public static void reset() {
		sToday = null;
	}

	private static Calendar today() {
		// Cloning means lastDay's set and add never change sToday.
		return sToday == null ? Calendar.getInstance() : (Calendar) sToday.clone();
	}

	private static int lastDay(int monthsFromNow) {
		Calendar c = today();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// Counting from day 1: with today set to Feb 10 2028, lastDay(0) stays in February and
		// returns 29, and lastDay(1) moves to March 1 and returns 31.
		c.add(Calendar.MONTH, monthsFromNow);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Implementation
	protected static String getDate(Date date) {
		Calendar c = today();
		if (date != null) {
			c.setTime(date);
		}
		// A null date means today; the +1 turns Calendar's 0-based month into CalendarUtil's
		// 1-based one.
		return CalendarUtil.getDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	@Implementation
	protected static int getYear() {
		return today().get(Calendar.YEAR);
	}

	@Implementation
	protected static int getMonth() {
		return today().get(Calendar.MONTH) + 1;
	}

	@Implementation
	protected static int getDay() {
		return today().get(Calendar.DAY_OF_MONTH);
	}

	@Implementation
	protected static int getLastDayOfMonth() {
		return lastDay(0);
	}

	@Implementation
	protected static int getLastDayOfMonth(int month) {
		// month is 1-based and taken in the current year as an offset from today's month. With
		// today in March, getLastDayOfMonth(2) uses an offset of -1 and returns February's last
		// day.
		return lastDay(month - getMonth());
	}

	@Implementation
	protected static int getLastDayOfPreviousMonth() {
		return lastDay(-1);
	}

	@Implementation
	protected static int getLastDayOfNextMonth() {
		return lastDay(1);
	}
}
