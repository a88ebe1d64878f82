/*
 * Unchecked wiki error that can carry wiki text. Once setWiki has been given non-null text,
 * getMessage appends that text between marker lines, so printed messages include it.
 */
package com.beldevex.wiki;

public class EWikiCriticalError extends RuntimeException {

	private static final long serialVersionUID = 92093201502166096L;
	private String m_wiki = null;
	
	public EWikiCriticalError(String message) {
		super(message);
	}
	
	public void setWiki(String wiki) {
		m_wiki = wiki;
	}
	
	@Override
	public String getMessage() {
		return m_wiki == null ? super.getMessage() : super.getMessage() + "\nWIKI>>>>>>>>>>\n" + m_wiki + "\n<<<<<<<<<<\n";
	}

}
