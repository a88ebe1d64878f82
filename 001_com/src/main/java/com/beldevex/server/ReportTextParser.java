/*
 * Parses report text into epoch milliseconds using the given locale, trying several forms in a
 * fixed order. parseDateTime tries a plain number, then the date-time pattern, then the date
 * pattern; parseDate tries both patterns before the number; parseTime returns null instead of
 * throwing.
 */
package com.beldevex.server;

import com.beldevex.misc.ITextParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReportTextParser implements ITextParser{
	public static final String SHORT_DATE_FORMAT = "yyyyMMdd";
	public static final String SHORT_TIME_FORMAT = "HHmm";
	public static final String SHORT_DATETIME_FORMAT = "yyyyMMdd H:mm";

	private Locale m_locale;

	public ReportTextParser(Locale locale) {
		m_locale = locale;
	}
	
	public Long parseDateTime(String theString, String shortDateFormat,
			String shortDateTimeFormat) {
		try {
			// Tried first, so an all-digit string in yyyyMMdd form is read as a raw millisecond
			// count, not as a date.
			return Long.parseLong(theString);
		} catch (NumberFormatException e) {
			SimpleDateFormat df = new SimpleDateFormat(shortDateTimeFormat, m_locale);
			try {
				return new Long(df.parse(theString).getTime());
			} catch (ParseException e1) {
				df = new SimpleDateFormat(shortDateFormat, m_locale);
				try {
					return new Long(df.parse(theString).getTime());
				} catch (ParseException e2) {
					// Only the last pattern's message is kept; earlier failures are dropped.
					throw new RuntimeException(e2.getMessage());
				}
			}
		}
	}

	public Long parseDate(String theString, String shortDateFormat,
			String shortDateTimeFormat) {
		SimpleDateFormat df = new SimpleDateFormat(shortDateTimeFormat, m_locale);
		try {
			return new Long(df.parse(theString).getTime());
		} catch (ParseException e) {
			df = new SimpleDateFormat(shortDateFormat, m_locale);
			try {
				return new Long(df.parse(theString).getTime());
			} catch (ParseException e1) {
				// The number is the last resort here, so a yyyyMMdd string parses as a date.
				try {
					return Long.parseLong(theString);
				} catch (NumberFormatException e2) {
					throw new RuntimeException(e2.getMessage());
				}
			}
		}		
	}

	public Long parseTime(String theString, String timeFormat) {
		SimpleDateFormat df = new SimpleDateFormat(timeFormat, m_locale);
		try {
			return new Long(df.parse(theString).getTime());
		} catch (ParseException e) {
			// An unparsable time gives null, so callers must check for it.
			return null;
		}	
	}


}
