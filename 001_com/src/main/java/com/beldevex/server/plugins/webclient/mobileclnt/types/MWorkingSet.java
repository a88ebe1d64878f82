package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of project ids of the web client.
 */
public class MWorkingSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_name;
	private List<Long> m_projects = new ArrayList<Long>();

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public List<Long> getProjects() {
		return m_projects;
	}

	public void setProjects(List<Long> projects) {
		m_projects = projects;
	}

}
