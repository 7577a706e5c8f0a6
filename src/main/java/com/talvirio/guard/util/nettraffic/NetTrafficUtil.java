/*
 * Works out the current traffic billing period from a settlement day kept in the "nettraffic"
 * SharedPreferences file, and stores a monthly total and a used-amount adjustment beside it.
 * getMonthStart and getMonthEnd read the settlement day and the CalendarUtil date on each call and
 * return the period bounds as yyyyMMdd strings, so a value saved through setSettlementDay shows up
 * on the next call.
 */
package com.talvirio.guard.util.nettraffic;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvirio.guard.util.CalendarUtil;

public class NetTrafficUtil {

	/**
	 * Keys in the "nettraffic" preferences file, shared by every getter and setter below.
	 */
	private static final String TOTAL = "total";
	private static final String PREFS_NAME = "nettraffic";
	private static final String SETTLEMENT_DAY = "settlement_day";	
	private static final String MONTH_USED_ADJUST = "month_used_adjust";

	/**
	 * Start of the period is this month's settlement day once it is reached, else last month's.
	 * Example: settlement 15 on the 10th of month 3 gives yyyy0215; on the 20th it gives yyyy0315.
	 */
	public static String getMonthStart(Context context) {

		int day = 0;
		int month = 0;
		int year = 0;
		int currentDay = 0;
		StringBuilder monthStart = new StringBuilder();

		// 获取结算日，当前日
		day = getSettlementDay(context);
		currentDay = CalendarUtil.getDay();

		month = CalendarUtil.getMonth();
		year = CalendarUtil.getYear();

		if (currentDay < day) {

			// Example: settlement 31 on the 10th of month 3, after a 28-day month 2, keeps month 3
			// and takes CalendarUtil.getFirstDayOfMonth() as the day.
			if (CalendarUtil.getLastDayOfPreviousMonth() < day) {
				// 此种情况下，上个月的最后一天小于结算日，统计月顺延为当月1日
				day = CalendarUtil.getFirstDayOfMonth();

			} else {
				// 此种情况下，统计月顺延为上月
				month--;
				// Stepping back from month 1 wraps to month 12 of the previous year.
				if (month == 0) {
					month = 12;
					year--;
				}
			}
		}

		/*------------------------数据格式统一--------------*/
		monthStart.append(year)
		.append(String.format("%02d", month))
		.append(String.format("%02d", day));

		
		return monthStart.toString();
	}

	
	/**
	 * End of the period is the day before the next settlement day, clamped to the last day of the
	 * month it falls in. Example: settlement 15 on the 20th of month 12 gives month 1 of the next
	 * year, day 14.
	 */
	public static String getMonthEnd(Context context) {
		int day = 0;
		int month = 0;
		int year = 0;
		int currentDay = 0;
		StringBuilder monthEnd = new StringBuilder();

		// 获取结算日，当前日
		int settlementDay = getSettlementDay(context);
		currentDay = CalendarUtil.getDay();

		day = settlementDay - 1;
		month = CalendarUtil.getMonth();
		year = CalendarUtil.getYear();

		// Settlement day 1 means the period is the calendar month, so the day 0 from the
		// subtraction above is never used.
		if (settlementDay == 1) {

			// 结算日为1号，统计月为当月最后一天
			day = CalendarUtil.getLastDayOfMonth();

		} else if (currentDay < settlementDay) {

			// 结算日比1号大，且
			// case0,当前日小于结算日，结算月为当月
			// 当月没有结算日前一天时（如2月30日），统计月截至当月最后一天
			if (day > CalendarUtil.getLastDayOfMonth()) {
				day = CalendarUtil.getLastDayOfMonth();
			}
		} else {

			// case1,当前日等于结算日，结算月顺延至下个月
			// case2,当前日大于结算日，结算月顺延至下个月
			month++;
			if (month > 12) {
				month = 1;
				year++;
			}

			// 结算日为29、30、31，顺延至下个月时，下个月没有对应的日期，统计月为下个月的最后一天
			if (day > CalendarUtil.getLastDayOfNextMonth()) {
				day = CalendarUtil.getLastDayOfNextMonth();
			}
		}

		/*------------------------数据格式统一--------------*/
		monthEnd.append(year)
		.append(String.format("%02d", month))
		.append(String.format("%02d", day));

		return monthEnd.toString();
	}

	/**
	 * Defaults to 1, a calendar-month period, when nothing has been saved.
	 */
	public static int getSettlementDay(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(SETTLEMENT_DAY, 1);
	}

	
	public static void setSettlementDay(Context context, int day) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTLEMENT_DAY, day);
		editor.commit();	
	}
	

	public static void setMonthTotal(Context context, long total) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(TOTAL, total);
		editor.commit();	
	}

	public static long getMonthTotal(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(TOTAL, 0);
	}
	
	public static long getMonthUsedAdjust(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(MONTH_USED_ADJUST, 0);
	}
	
	public static void setMonthUsedAdjust(Context context, long adjust) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(MONTH_USED_ADJUST, adjust);
		editor.commit();	
	}
}
