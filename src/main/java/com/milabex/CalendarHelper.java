/*
 * Date helpers that pin Calendar values to START_HOUR:00:00.000 so dates compare as whole days,
 * convert them to and from yyyy-MM-dd text in the default locale, and count days either by
 * dividing millisecond differences by MILISEC_IN_DAY or, in daysBetween, by stepping calendar
 * days.
 */
package com.milabex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarHelper {
	public static final String DATES_FORMAT = "yyyy-MM-dd";
	public static final long MILISEC_IN_DAY = 1000 * 60 * 60 * 24;
	public static final int START_HOUR = 1;

	public static String getStringFromCalendar(Calendar cal) {
		if (cal == null)
			cal = CalendarHelper.getCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat(DATES_FORMAT,
				Locale.getDefault());
		return sdf.format(cal.getTime());
	}

	public static Calendar getCalendarFromString(String datestring)
			throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(DATES_FORMAT,
				Locale.getDefault());
		Calendar cal = CalendarHelper.getCalendar();
		cal.setTime(sdf.parse(datestring));
		// Parsing yields midnight, then the reset moves it to START_HOUR, so "2024-03-15" becomes
		// 15 March 01:00.
		return resetCalendar(cal);
	}

	public static Calendar resetCalendar(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, START_HOUR);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar getCalendar() {
		return resetCalendar(new GregorianCalendar(Locale.getDefault()));
	}

	public static Calendar getCalendar(int year, int month, int day) {
		Calendar cal = getCalendar();
		// month is zero-based as in Calendar, and set keeps the reset time of day.
		cal.set(year, month, day);
		return cal;
	}

	public static boolean isThisSameDate(Calendar first, Calendar sec) {
		// Both tests must hold: two 01:00 times a month apart share the day of month but fail the
		// first test.
		return ((Math.abs(first.getTimeInMillis() - sec.getTimeInMillis()) < MILISEC_IN_DAY) && (first
				.get(Calendar.DAY_OF_MONTH) == sec.get(Calendar.DAY_OF_MONTH)));
	}

	public static int countDaysBetweenDates(Calendar date, Calendar date2) {
		return (int) ((date.getTimeInMillis() - date2.getTimeInMillis()) / MILISEC_IN_DAY);
	}

	public static long daysBetween(Calendar startDate, Calendar endDate) {
		long end = endDate.getTimeInMillis();
		long start = startDate.getTimeInMillis();
		// With a 23-hour day in the range, 30 calendar days give 29 here and the loop steps on to
		// 30; it ends only when endDate is a whole number of calendar days from startDate at the
		// same clock time.
		int presumedDays = (int) ((end - start) / MILISEC_IN_DAY);
		Calendar cursor = (Calendar) startDate.clone();
		cursor.add(Calendar.DAY_OF_YEAR, presumedDays);
		long instant = cursor.getTimeInMillis();
		if (instant == end) {
			return presumedDays;
		}
		int step = instant < end ? 1 : -1;
		do {
			cursor.add(Calendar.DAY_OF_MONTH, step);
			presumedDays += step;
		} while (cursor.getTimeInMillis() != end);
		return presumedDays;
	}

	public static String timeWithZeros(int time) {
		return time < 10 ? "0" + time : time + "";
	}

	public static boolean isPast(Calendar baseDate, Calendar date) {
		// True only when baseDate is at least a full day after date, because a gap under 24 hours
		// truncates to 0.
		return (countDaysBetweenDates(baseDate, date) > 0);
	}

	public static boolean isFuture(Calendar baseDate, Calendar date) {
		return (countDaysBetweenDates(date, baseDate) > 0);
	}

	public static boolean isToday(Calendar date) {
		return CalendarHelper.isThisSameDate(CalendarHelper.getCalendar(), date);
	}

	public static int getIntRepresentationOfDate(Calendar cal) {
		// MONTH is zero-based, so 15 March 2024 gives 20240215, and these numbers sort in date
		// order.
		return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean persistInTime(Calendar startDate, Calendar endDate,
			Calendar time) {
		return ((startDate.getTimeInMillis() - time.getTimeInMillis() <= 0) && (endDate
				.getTimeInMillis() - time.getTimeInMillis() >= 0));
	}

}
