/*
 * Converts between Date and epoch milliseconds through a default Calendar; the time zone does not
 * change the instant, so a round trip gives back the same Date value.
 */
package com.beldevex.server;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static long packDate(java.util.Date localDate) {
		final Calendar c = Calendar.getInstance();
		c.setTime(localDate);
		return c.getTimeInMillis();
	}

	public static Date unpackDate(long packed) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(packed);
		return c.getTime();
	}

}
