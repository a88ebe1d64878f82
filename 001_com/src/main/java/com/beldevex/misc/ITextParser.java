/*
 * Contract for parsing date or date-time text, given a format and user time zone, into a Long.
 */
package com.beldevex.misc;

public interface ITextParser {

	public abstract Long parseDateTime(String text, String format, String userTimeZone);

	public abstract Long parseDate(String text, String format, String userTimeZone);

}
