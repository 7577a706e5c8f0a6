/*
 * Converts between calendar fields and eight-digit yyyyMMdd strings, and answers questions about
 * today and about month lengths. Each call reads a fresh Calendar in the default time zone. The
 * string readers cut fixed character ranges, so they rely on the layout that getDate writes and
 * fail on shorter or non-numeric strings.
 */
package com.talvirio.guard.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Dates are yyyyMMdd strings and months are 1-based (1 = January).
 */
public class CalendarUtil {

	/** date为null时取今天 */
	public static String getDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			calendar.setTime(date);
		}
		// Calendar counts months from 0, so one is added to keep the 1-based month used throughout
		// this class.
		return getDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	public static String getDate(int year, int month, int day) {
		// Zero padding keeps every field at a fixed width; month 3 and day 7 become "0307" after
		// the four-digit year. The substring readers depend on this.
		return String.format("%04d%02d%02d", year, month, day);
	}

	public static int getYearOfString(String date) {
		return Integer.parseInt(date.substring(0, 4));
	}

	public static int getMonthOfString(String date) {
		return Integer.parseInt(date.substring(4, 6));
	}

	public static int getDayOfString(String date) {
		return Integer.parseInt(date.substring(6, 8));
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getFirstDayOfMonth() {
		return 1;
	}

	/** 当月最后一天 */
	public static int getLastDayOfMonth() {
		return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** month月（今年）的最后一天 */
	public static int getLastDayOfMonth(int month) {
		Calendar calendar = Calendar.getInstance();
		// Setting the day to 1 before the month keeps a day such as the 31st from rolling into the
		// following month when the target month is shorter.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month - 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static int getLastDayOfPreviousMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Moving to day 1 first means stepping a month back never lands past the end of a short
		// month.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static int getLastDayOfNextMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
