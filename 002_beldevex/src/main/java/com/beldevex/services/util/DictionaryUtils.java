/*
 * Fills a string map with locale data taken from the JDK's Calendar, DateFormatSymbols and
 * DecimalFormatSymbols, each value under one of the public key constants. It also builds a map
 * from lowercase locale ids to display names. makeList flattens array-valued symbols into
 * comma-separated strings.
 */
package com.beldevex.services.util;

import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DictionaryUtils {
	public static String DAY_ORDER = "DAY_ORDER"; // Week day numbers (Sunday = 0
	// to Saturday = 6), starting from the
	// locale's first day of the week. For
	// example, Monday first: 1234560,
	// Sunday first: 0123456
	public static String AMPMS = "ampms"; // am pm symbols

	public static String ERAS = "eras"; // Era symbols(pre-Christ, Christ, ...)

	public static String ERA_NAMES = "eraNames"; // Era symbols(pre-Christ,
	// Christ, ...)

	public static String MONTHS = "months"; // Month symbols 

	public static String STANDALONE_MONTHS = "standaloneMonths"; // Standalone
	// Month symbols

	public static String SHORT_MONTHS = "shortMonths"; // Short month symbols

	public static String SHORT_STANDALONE_MONTHS = "standaloneShortMonths"; // Short
	// Month
	// symbols

	public static String WEEKDAYS = "weekdays"; // Weekday symbols

	public static String STANDALONE_WEEKDAYS = "standaloneWeekdays"; //
	// Standalone
	// Weekday
	// symbols

	public static String SHORT_WEEKDAYS = "shortWeekdays"; // Short Weekday
	// symbols

	public static String SHORT_STANDALONE_WEEKDAYS = "standaloneShortWeekdays"; //
	// Short
	// Standalone
	// Weekday
	// symbols

	public static String DECIMAL_SEPARATOR = "decimalSeparator"; // Decimal separator

	public static String GROUPING_SEPARATOR = "groupingSeparator"; // Grouping separator

	/**
	 * Joins the non-empty entries with ", " and skips empty ones. This matters because
	 * DateFormatSymbols weekday arrays leave index 0 empty, with Sunday at index 1. An array
	 * holding only empty entries gives an empty result.
	 */
	private static String makeList(String[] aslist) {
		String ret = "";
		for (int i = 0; i < aslist.length; i++) {
			if (!"".equals(aslist[i])) {
				if (!"".equals(ret))
					ret += ", ";
				ret += aslist[i];
			}
		}
		return ret;
	}
	public static void addDateFormatSymbols(HashMap<String,String> strings,Locale loc){
		Calendar cal = Calendar.getInstance(loc);

		// Calendar numbers Sunday = 1 to Saturday = 7, so the decrement turns the first day into
		// the 0-based form, and the loop wraps after 6. Example: a Monday-first locale gives fdw 1
		// and the string 1234560.
		int fdw = cal.getFirstDayOfWeek();
		fdw--;
		String ds = "";
		for (int k = 0; k < 7; k++) {
			ds += String.valueOf(fdw);
			fdw = (fdw < 6) ? fdw + 1 : 0;
		}
		strings.put(DictionaryUtils.DAY_ORDER, ds);
		
		DateFormatSymbols dfs = new DateFormatSymbols(loc);
		DecimalFormatSymbols dfcs = new DecimalFormatSymbols(loc);

		strings.put(DictionaryUtils.AMPMS, makeList(dfs.getAmPmStrings()));
		strings.put(DictionaryUtils.ERAS, makeList(dfs.getEras()));
		// ERA_NAMES holds the same era symbols as ERAS. Likewise each standalone key below holds
		// the same array as its plain counterpart, so each pair stores identical text.
		strings.put(DictionaryUtils.ERA_NAMES, makeList(dfs.getEras()));
		strings.put(DictionaryUtils.MONTHS, makeList(dfs.getMonths()));
		strings.put(DictionaryUtils.STANDALONE_MONTHS, makeList(dfs.getMonths()));
		strings.put(DictionaryUtils.SHORT_MONTHS, makeList(dfs.getShortMonths()));
		strings.put(DictionaryUtils.SHORT_STANDALONE_MONTHS, makeList(dfs
				.getShortMonths()));
		strings.put(DictionaryUtils.WEEKDAYS, makeList(dfs.getWeekdays()));
		strings.put(DictionaryUtils.STANDALONE_WEEKDAYS, makeList(dfs.getWeekdays()));
		strings.put(DictionaryUtils.SHORT_WEEKDAYS, makeList(dfs.getShortWeekdays()));
		strings.put(DictionaryUtils.SHORT_STANDALONE_WEEKDAYS, makeList(dfs.getShortWeekdays()));
		
		// Both separators are single chars, converted to one-character strings by the
		// concatenation.
		strings.put(DictionaryUtils.DECIMAL_SEPARATOR, ""+dfcs.getDecimalSeparator());
		strings.put(DictionaryUtils.GROUPING_SEPARATOR, ""+dfcs.getGroupingSeparator());
	}
	/**
	 * Joins the non-empty language, country and variant with "-" and lowercases the result. For
	 * example, language en with country US gives en-us.
	 */
	private static String getLangId(Locale loc){
		String langid = "";
		if (loc.getLanguage()!=null && !"".equals(loc.getLanguage())){
			langid += loc.getLanguage();
		}
		if (loc.getCountry()!=null && !"".equals(loc.getCountry())){
			langid += "-" + loc.getCountry();
		}
		if (loc.getVariant()!=null && !"".equals(loc.getVariant())){
			langid += "-" + loc.getVariant();
		}
		return langid.toLowerCase();
	}
	/**
	 * Keys come from getLangId, and each value is that locale's name as displayed in loc. Locales
	 * that produce the same id overwrite each other, so the later one in getAvailableLocales wins.
	 */
	public static HashMap<String,String> getCountryNames(Locale loc){
		HashMap<String,String> res = new HashMap<String, String>();
		for (Locale locale : Locale.getAvailableLocales()) {
			res.put(getLangId(locale), locale.getDisplayName(loc));
		}
		return res;
	}

}
