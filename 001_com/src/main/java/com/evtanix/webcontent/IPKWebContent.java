/*
 * Extension contract supplying servlets, a modification date and a local directory.
 */
package com.evtanix.webcontent;

import java.util.Date;
import java.util.List;

public interface IPKWebContent {
	List<PKServlet> getServlets();
	Date getModificationDate();
	String getLocalDirectoryName();
}
