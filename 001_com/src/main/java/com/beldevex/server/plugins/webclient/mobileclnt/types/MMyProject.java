package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A project of the user with its team and issue folders.
 */
public class MMyProject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long m_id;
	private String m_name;
	private List<MTeamMember> m_team = new ArrayList<MTeamMember>();
	private List<MFolder> m_folders = new ArrayList<MFolder>();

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

	public List<MTeamMember> getTeam() {
		return m_team;
	}

	public void setTeam(List<MTeamMember> team) {
		m_team = team;
	}

	public List<MFolder> getFolders() {
		return m_folders;
	}

	public void setFolders(List<MFolder> folders) {
		m_folders = folders;
	}

}
