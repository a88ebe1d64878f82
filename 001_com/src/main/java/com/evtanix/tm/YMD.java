/*
 * Converts calendar dates stored as integers of the form year*10000 + month*100 + day to and from
 * Joda-Time values, using YMD to split an integer into its three fields. Every public method
 * returns null on null input.
 */
package com.evtanix.tm;

import com.beldevex.utils.TFUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class YMD {
	final int year;
	final int month;
	final int day;

	public YMD(int anyear, int anmonth, int andate) {
		year = anyear;
		month = anmonth;
		day = andate;
	}

	public static YMD crackCheckedInteger(Integer i) {
		if (null == i)
			return (null);
		// Splits by digit groups without any validation, so 123456 becomes year 12, month 34, day
		// 56.
		return new YMD(i / 10000, (i % 10000) / 100, i % 100);
	}

	public static Integer crackObject(Object val) {
		if (null == val)
			return (null);
		Integer i = TFUtils.asInteger(val);
		// parsing only validates the value, an invalid date throws
		DateTimeFormatter df = DateTimeFormat.forPattern("yyyyMMdd");
		df.parseDateTime(i.toString());
		return i;
	}

	public static Integer plusDays(Integer date, int days) {
		if (null == date)
			return (null);
		YMD ymd = crackCheckedInteger(date);
		// Builds midnight in the default zone. Joda throws here on an out-of-range month or day,
		// and plusDays rolls over months and years.
		DateTime dt = new DateTime(ymd.year, ymd.month, ymd.day, 0, 0);
		dt = dt.plusDays(days);
		return dt.getYear() * 10000 + dt.getMonthOfYear() * 100 + dt.getDayOfMonth();
	}

	public static DateTime integerToDateTime(Integer startDate, DateTimeZone tz) {
		if (null == startDate)
			return (null);
		YMD ymd = crackCheckedInteger(startDate);
		DateTime dt = new DateTime(ymd.year, ymd.month, ymd.day, 0, 0, tz);
		return dt;
	}

	public static Integer millisToInteger(Long millis, DateTimeZone tz) {
		if (null == millis)
			return (null);
		// A null zone falls back to the JVM default, so the same instant can give a different day
		// on another host.
		if (null == tz)
			tz = DateTimeZone.getDefault();
		DateTime dt = new DateTime(millis, tz);
		return dt.getYear() * 10000 + dt.getMonthOfYear() * 100 + dt.getDayOfMonth();
	}
}
