package com.evtanix.n10n;

import java.io.Serializable;

/**
 * Content of one notification mail: the title becomes the subject, the body the plain text.
 * A null sender means the server's own address. Created by notifications and by workflow
 * package scripts.
 */
public class N10nMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_title;
	private String m_body;
	private String m_from;

	public N10nMessage() {
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public String getBody() {
		return m_body;
	}

	public void setBody(String body) {
		m_body = body;
	}

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String from) {
		m_from = from;
	}
}
