package com.beldevex.services.reports;

import com.beldevex.document.render.data.TicketItem;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.server.ServerRendererConfig;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Renderer settings for standalone report pages: texts from the user's dictionary, dates in the
 * user's locale. The rendered content is kept when the ticket completes.
 */
public class ReportRendererConfig extends ServerRendererConfig {

	private final Locale m_locale;
	private final LocaleStrings m_strings;
	private final String m_sessionId;
	private String m_result;

	public ReportRendererConfig(Locale locale, LocaleStrings strings, String sessionId) {
		m_locale = locale;
		m_strings = strings;
		m_sessionId = sessionId;
	}

	@Override
	public void onTicketComplete(TicketItem ticket) {
		super.onTicketComplete(ticket);
		m_result = getContent();
	}

	/**
	 * The content rendered so far; null until the ticket completes.
	 */
	public String getResult() {
		return m_result;
	}

	@Override
	public String getString(String key) {
		return m_strings.getString(key);
	}

	@Override
	public String getString(String pkg, String key) {
		return m_strings.getString(pkg, key);
	}

	/**
	 * Timestamps of 0 or less render as an empty string, others in the SHORT style of the locale.
	 */
	@Override
	public String getFormattedDate(long date, String name) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, m_locale);
		return date > 0 ? df.format(new Date(date)) : "";
	}

	@Override
	public String getFormattedDateTime(long date, String name) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, m_locale);
		return date > 0 ? df.format(new Date(date)) : "";
	}

	@Override
	protected int getRenderMode() {
		return 2;
	}

	@Override
	public String getSessionId() {
		return m_sessionId == null ? "" : m_sessionId;
	}
}
