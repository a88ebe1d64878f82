/*
 * Requests the workspace's projects within a session, with a flag to expand them and an optional
 * list of project ids.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

import java.util.ArrayList;
import java.util.List;

public class GwtWorkspaceProjectsRequest extends GwtSessionRequest {
	
	private boolean m_expandProjects;
	/**
	 * Starts as an empty list rather than null; the getter returns it live, so ids can be added in
	 * place.
	 */
	private List<Long> m_projectIds = new ArrayList<Long>();
	
	public boolean isExpandProjects() {
		return m_expandProjects;
	}
	
	public void setExpandProjects(boolean expandProjects) {
		this.m_expandProjects = expandProjects;
	}
	
	public List<Long> getProjectIds() {
		return m_projectIds;
	}
	
	public void setProjectIds(List<Long> projectIds) {
		this.m_projectIds = projectIds;
	}

}
