package com.evtanix.webcontent.jquery;

import com.evtanix.webcontent.IPKWebContent;
import com.evtanix.webcontent.PKServlet;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * jQuery for server-made pages: ServerRendererConfig names this class and "jquery.min.js" when
 * rendered content needs it, and /plugins/wcn/ serves the file from the jQuery web jar.
 */
public class JQueryWebContent implements IPKWebContent {

	static final String VERSION = "3.7.1";

	@Override
	public Date getModificationDate() {
		// Months are zero-based: the release date of jQuery 3.7.1, 2023-08-28.
		return new GregorianCalendar(2023, 8 - 1, 28, 0, 0, 0).getTime();
	}

	@Override
	public String getLocalDirectoryName() {
		return "/META-INF/resources/webjars/jquery/" + VERSION;
	}

	@Override
	public List<PKServlet> getServlets() {
		return null;
	}
}
