/*
 * Serializable reference to a web file: a resource id, a file name and an integer sequence that
 * starts at 0.
 */
package com.beldevex.document.elements.macros.def.intf;

import java.io.Serializable;

public class WebContentFile implements Serializable {

	private static final long serialVersionUID = 2L;
	
	private String m_resourceId;
	
	private String m_fileName;
	
	private int m_sequence=0;

	public int getSequence() {
		return m_sequence;
	}

	public void setSequence(int sequence) {
		m_sequence = sequence;
	}
	
	/**
	 * Leaves every field at its default; the setters fill them in later.
	 */
	public WebContentFile() {

	}

	public WebContentFile(String resourceId, String fileName) {
		// Delegates with sequence 0, the same value as the field's initialiser.
		this(resourceId, fileName, 0);
	}

	public WebContentFile(String resourceId, String fileName, int sequence) {
		super();
		m_resourceId = resourceId;
		m_fileName = fileName;
		m_sequence = sequence;
	}

	public String getResourceId() {
		return m_resourceId;
	}

	public void setResourceId(String resourceId) {
		m_resourceId = resourceId;
	}

	public String getFileName() {
		return m_fileName;
	}

	public void setFileName(String fileName) {
		m_fileName = fileName;
	}
	
}
