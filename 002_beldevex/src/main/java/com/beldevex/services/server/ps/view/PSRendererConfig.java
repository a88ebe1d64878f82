/*
 * Renderer configuration bound to a PSContext. When a ticket completes, it keeps the rendered
 * content as its result, merges the ticket's scripts into the context without duplicates, and sets
 * the context's diagram flag if the content has a diagram. Strings come from the context's
 * dictionary, and dates are formatted in the context's locale. getResult stays null until a ticket
 * has completed.
 */
package com.beldevex.services.server.ps.view;

import com.beldevex.document.render.data.TicketItem;
import com.beldevex.server.ServerRendererConfig;
import com.beldevex.server.soap.SessionAuthScheme;

import java.text.DateFormat;
import java.util.Date;

public class PSRendererConfig extends ServerRendererConfig {

	PSContext m_context;
	String m_result;
	
	@Override
	public void onTicketComplete(TicketItem ticket) {
		super.onTicketComplete(ticket);
		// The content is captured after the superclass has processed the ticket, so the result
		// reflects that processing.
		m_result = getContent();
		
		m_context.addScripts(getScripts());
		
		if (isContainDiagram()) {
			m_context.setDiagramAdded(true);
		}
	}

	
	public String getString(String key) {		
		return m_context.getDictionary().getString(key);
	}

	public String getString(String key, String value) {		
		return m_context.getDictionary().getString(key, value);
	}	
	
	public PSRendererConfig(PSContext ctx) {
		m_context = ctx;
	}
	
	
	/**
	 * A time of zero or less gives an empty string; otherwise the milliseconds are formatted as a
	 * short date in the context locale. The name argument is ignored.
	 */
	public String getFormattedDate(long date, String name) {	
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, m_context.getLocale());
		return date > 0 ? df.format(new Date(date)) : "";
	}
	
	/**
	 * Like getFormattedDate but includes the short time, for example a date followed by hours and
	 * minutes; a time of zero or less again gives an empty string.
	 */
	public String getFormattedDateTime(long date, String name) {	
		DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, m_context.getLocale());
		return date > 0 ? df.format(new Date(date)) : "";
	}
	
	public String getResult() {
		return m_result;
	}	

	@Override
	protected int getRenderMode() {
		return 2;
	}
	

	/**
	 * Returns the same value as the executor's getSessionId in PSContext: the session id for a
	 * SessionAuthScheme and an empty string otherwise.
	 */
	public String getSessionId() {
		return m_context.getAuthScheme() instanceof SessionAuthScheme ?  
				((SessionAuthScheme)m_context.getAuthScheme()).getSession() : "";
	}
}
