package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;

/**
 * A file sent to the mobile client by id and name.
 */
public class MNamedFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long m_id;
	private String m_name;

	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

}
