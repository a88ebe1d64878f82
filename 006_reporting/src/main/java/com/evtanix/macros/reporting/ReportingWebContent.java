/*
 * Describes the module's static web content: files come from the "public" directory, the
 * modification date is fixed, and getServlets gives null.
 */
package com.evtanix.macros.reporting;

import com.evtanix.webcontent.IPKWebContent;
import com.evtanix.webcontent.PKServlet;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ReportingWebContent implements IPKWebContent{

	@Override
	public Date getModificationDate() {
		// GregorianCalendar counts months from zero, hence 5-1.
		return new GregorianCalendar(2012, 5-1, 24, 12, 0,0).getTime();
	}

	@Override
	public String getLocalDirectoryName() {
		return "public";
	}

	@Override
	public List<PKServlet> getServlets() {
		return null;
	}

}
