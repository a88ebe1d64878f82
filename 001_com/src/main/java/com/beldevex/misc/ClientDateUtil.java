/*
 * Date arithmetic on java.util.Date through its local-time year, month, day and hour fields. Each
 * public method returns a new Date and leaves its argument unchanged; daysBetween works on copies
 * that resetTime sets to noon with whole seconds.
 */
package com.beldevex.misc;

import java.util.Date;

public class ClientDateUtil {

	public static Date copyDate(Date date) {
		if( date == null )
			return null;
		Date brandNew = new Date();
		brandNew.setTime(date.getTime());
		return brandNew;
	}

	private static void resetTime(Date date)
	{
		// Changes the given Date in place, so daysBetween passes it copies only.
		date.setTime((date.getTime()/1000)*1000); // Unset milliseconds
		date.setHours(12); // Reset time
		date.setMinutes(0);
		date.setSeconds(0);
	}
	
	public static long daysBetween(Date date0, Date date1) {
		Date d0 = copyDate(date0); // to avoid change incoming date
		resetTime(d0);
		Date d1 = copyDate(date1);
		resetTime(d1);
		//date := date + 1 hour to fight with summer time/winter time problem.
		long d0l = d0.getTime();
		long d1l = d1.getTime();
		long hour = 1000*60*60;
		// The extra hour before truncating division absorbs a 23- or 25-hour day. For two noons
		// across a spring-forward change, 23h + 1h = 24h gives 1 day. For earlier d1 the hour is
		// subtracted, because the division truncates toward zero.
		if( d1l > d0l )
			return (int)((d1l-d0l+hour)/(1000*60*60*24));
		else
			return (int)((d1l-d0l-hour)/(1000*60*60*24));
	}
	
	public static Date incMonth( Date date ){
		// The day of month is kept, and Date normalizes overflow, so January 31 gives March 3 in a
		// non-leap year. For that reason nextMonthFirstDay starts from day 1.
		if( date.getMonth() < 11 )
			return new Date(date.getYear(), date.getMonth()+1, date.getDate());
		else
			return new Date(date.getYear()+1, 0, date.getDate());
	}

	public static Date nextMonthFirstDay(Date date) {
		Date firstDayMonthAfter = ClientDateUtil.incMonth(new Date(date.getYear(), date.getMonth(), 1));
		Date monthFirstDay = new Date(firstDayMonthAfter.getYear(), firstDayMonthAfter.getMonth(), 1);
		return monthFirstDay;
	}

	/**
	 * Bring back a day
	 */
	static public Date decDay(Date date) {
		return incDays(date,-1);
	}

	/**
	 * Bring forward a day
	 */
	static public Date incDay(Date date) {
		return incDays(date,1);
	}

	static public Date incDays(Date date, int days) {
		Date newDate = new Date(date.getTime());
		// setDate accepts days outside the month and rolls into neighbouring months, keeping the
		// time of day.
		newDate.setDate(newDate.getDate()+days);
		return newDate;
	}

	static public Date decWeek(Date date) {
		return incDays(date, -7);
	}

	static public Date incWeek(Date date) {
		return incDays(date, 7);
	}
}
