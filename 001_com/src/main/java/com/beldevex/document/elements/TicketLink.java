/*
 * A link element pairing a caption with a target whose kind is given by the type constants: a link
 * string or an attachment id.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketLink extends TicketElement implements Serializable {
	private static final long serialVersionUID = -792144364723729898L;
	/**
	 * Both default to empty strings, so the getters return non-null until set to null.
	 */
	private String m_attFileId="";
	private String m_link="";
	private String m_caption;
	/**
	 * Starts at 0, which equals INTERNAL, so a new link counts as internal until setType is
	 * called.
	 */
	private int m_type;
	public static final int INTERNAL = 0;
	public static final int EXTERNAL = 1;			
	public static final int IDREF = 2;
	public static final int ATTACHMENT = 3;
	
	public String getLink() {
		return m_link;
	}
	public String getCaption() {
		return m_caption;
	}
	public void setCaption(String caption) {
		m_caption = caption;
	}
	public int getType() {
		return m_type;
	}
	public void setType(int type) {
		m_type = type;
	}
	public void setLink(String link) {
		m_link = link;
	}
	
	public void setAttFileId(String attFileId) {
		m_attFileId = attFileId;
	}
	public String getAttFileId() {
		return m_attFileId;
	}
}
