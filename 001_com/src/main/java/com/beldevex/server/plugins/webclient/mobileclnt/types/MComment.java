package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;

/**
 * A comment of an issue as the mobile client sees it; the description is wiki text.
 */
public class MComment implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long m_id;
	private Long m_created;
	private Long m_creator;
	private String m_creatorName;
	private String m_description;

	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		m_id = id;
	}

	public Long getCreated() {
		return m_created;
	}

	public void setCreated(Long created) {
		m_created = created;
	}

	public Long getCreator() {
		return m_creator;
	}

	public void setCreator(Long creator) {
		m_creator = creator;
	}

	public String getCreatorName() {
		return m_creatorName;
	}

	public void setCreatorName(String creatorName) {
		m_creatorName = creatorName;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

}
