package com.beldevex.utils;

import java.io.File;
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
	 * Configures log4j from the properties resource next to resBase; the log files go to logsFolder.
	 * Without the resource, messages go to messages.pk.log and errors also to errors.pk.log.
	 */
	public static void configureLog(String logsFolder, Class<?> resBase, String defaultPropsResource) {
		new File(logsFolder).mkdirs();
		System.setProperty(LOGS_FOLDER_PROPERTY, logsFolder);
		Properties props = new Properties();
		InputStream is = null == resBase ? null : resBase.getResourceAsStream(defaultPropsResource);
		try {
			if(null != is) {
				try {
					props.load(is);
				} finally {
					is.close();
				}
			} else {
				String pattern = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c - %m%n";
				props.setProperty("log4j.rootLogger", "INFO, messages, errors");
				props.setProperty("log4j.appender.messages", "org.apache.log4j.RollingFileAppender");
				props.setProperty("log4j.appender.messages.File", "${" + LOGS_FOLDER_PROPERTY + "}/messages.pk.log");
				props.setProperty("log4j.appender.messages.MaxFileSize", "10MB");
				props.setProperty("log4j.appender.messages.MaxBackupIndex", "5");
				props.setProperty("log4j.appender.messages.layout", "org.apache.log4j.PatternLayout");
				props.setProperty("log4j.appender.messages.layout.ConversionPattern", pattern);
				props.setProperty("log4j.appender.errors", "org.apache.log4j.RollingFileAppender");
				props.setProperty("log4j.appender.errors.File", "${" + LOGS_FOLDER_PROPERTY + "}/errors.pk.log");
				props.setProperty("log4j.appender.errors.Threshold", "ERROR");
				props.setProperty("log4j.appender.errors.MaxFileSize", "10MB");
				props.setProperty("log4j.appender.errors.MaxBackupIndex", "5");
				props.setProperty("log4j.appender.errors.layout", "org.apache.log4j.PatternLayout");
				props.setProperty("log4j.appender.errors.layout.ConversionPattern", pattern);
			}
		} catch (Exception e) {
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
