package com.beldevex.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Log set-up (log4j 1.2) and log text helpers.
 */
public class TFUtilsLogs {

	/** System property with the logs folder; the log4j properties refer to it as ${pk.logs.folder}. */
	public static final String LOGS_FOLDER_PROPERTY = "pk.logs.folder";

	/** Format of the date and time that begins each log line. */
	static final String LINE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Configures log4j from the properties resource next to resBase; the properties name the logs
	 * folder as ${pk.logs.folder}.
	 */
	public static void configureLog(String logsFolder, Class<?> resBase, String defaultPropsResource) {
		new File(logsFolder).mkdirs();
		System.setProperty(LOGS_FOLDER_PROPERTY, logsFolder);
		Properties props = new Properties();
		InputStream is = resBase.getResourceAsStream(defaultPropsResource);
		if(null == is)
			throw new IllegalArgumentException("Resource not found: " + defaultPropsResource + " of " + resBase.getName());
		try {
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		}
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(props);
	}

	/**
	 * Shifts the date and time at the start of a log line by the given minutes. Lines that do not
	 * start with a date and time are returned as they are.
	 */
	public static String addMinutesToPrintedDateTime(String line, int minutes) {
		if(null == line || minutes == 0 || line.length() < LINE_DATE_FORMAT.length())
			return line;
		SimpleDateFormat f = new SimpleDateFormat(LINE_DATE_FORMAT);
		f.setLenient(false);
		String head = line.substring(0, LINE_DATE_FORMAT.length());
		try {
			Date d = f.parse(head);
			return f.format(new Date(d.getTime() + minutes * 60000L)) + line.substring(head.length());
		} catch (ParseException e) {
			return line;
		}
	}
}
