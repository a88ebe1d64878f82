package com.beldevex.server.plugins.webclient.mobileclnt.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An inbox issue as the mobile client sees it, with its active comments.
 */
public class MRemoteIssue implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long m_id;
	private String m_name;
	private String m_assigneeName;
	private Integer m_budget;
	private String m_description;
	private Long m_dueDate;
	private String m_path;
	private Integer m_priority;
	private String m_responsibleName;
	private String m_statusName;
	private Long m_created;
	private Long m_modified;
	private Long m_modifier;
	private List<MComment> m_comments = new ArrayList<MComment>();
	private Integer m_state;
	private Integer m_unread;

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

	public String getAssigneeName() {
		return m_assigneeName;
	}

	public void setAssigneeName(String assigneeName) {
		m_assigneeName = assigneeName;
	}

	public Integer getBudget() {
		return m_budget;
	}

	public void setBudget(Integer budget) {
		m_budget = budget;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		m_description = description;
	}

	public Long getDueDate() {
		return m_dueDate;
	}

	public void setDueDate(Long dueDate) {
		m_dueDate = dueDate;
	}

	public String getPath() {
		return m_path;
	}

	public void setPath(String path) {
		m_path = path;
	}

	public Integer getPriority() {
		return m_priority;
	}

	public void setPriority(Integer priority) {
		m_priority = priority;
	}

	public String getResponsibleName() {
		return m_responsibleName;
	}

	public void setResponsibleName(String responsibleName) {
		m_responsibleName = responsibleName;
	}

	public String getStatusName() {
		return m_statusName;
	}

	public void setStatusName(String statusName) {
		m_statusName = statusName;
	}

	public Long getCreated() {
		return m_created;
	}

	public void setCreated(Long created) {
		m_created = created;
	}

	public Long getModified() {
		return m_modified;
	}

	public void setModified(Long modified) {
		m_modified = modified;
	}

	public Long getModifier() {
		return m_modifier;
	}

	public void setModifier(Long modifier) {
		m_modifier = modifier;
	}

	public List<MComment> getComments() {
		return m_comments;
	}

	public void setComments(List<MComment> comments) {
		m_comments = comments;
	}

	public Integer getState() {
		return m_state;
	}

	public void setState(Integer state) {
		m_state = state;
	}

	public Integer getUnread() {
		return m_unread;
	}

	public void setUnread(Integer unread) {
		m_unread = unread;
	}

}
