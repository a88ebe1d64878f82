/*
 * Runtime exception whose message can include the offending XML, attached after construction
 * through setXML.
 */
package com.beldevex.server;

public class WikiDeserializerException extends RuntimeException {

	private static final long serialVersionUID = 437777147177297867L;

	private String m_xml = null;
	
	public WikiDeserializerException(String message) {
		super(message);
	}
	
	public void setXML(String xml) {
		m_xml = xml;
	}
	
	@Override
	public String getMessage() {
		// Without attached XML, the plain message is returned unchanged.
		return (m_xml == null) ? super.getMessage() : super.getMessage() + "\nXMLSTART:\n" + m_xml + "\nXMLEND\n";
	}
	
}
