/*
 * A mutable holder for ten item details as strings. Each detail starts as the empty string, so
 * isEmpty can tell whether any detail has been filled in.
 */
package com.beldevex.services.server.ps.view.body.helpers;

public class Details {
	/**
	 * Defaults are "" rather than null, so an unset detail reads back as an empty string.
	 */
	private String m_milestone = "";
	private String m_issueType = "";
	private String m_priority = "";
	private String m_startDate  = "";
	private String m_dueDate = "";
	private String m_assignee = "";
	private String m_responsible = "";
	private String m_state = "";
	private String m_result = "";
	private String m_stage = "";

	/**
	 * Returns true only while every field still equals "". A field set to null counts as filled,
	 * because "".equals(null) is false, so isEmpty then returns false.
	 */
	public boolean isEmpty(){
		return "".equals(m_assignee) && "".equals(m_dueDate) &&  "".equals(m_issueType) && "".equals(m_milestone) &&
		"".equals(m_priority) && "".equals(m_responsible) && "".equals(m_responsible) && "".equals(m_result) &&
		"".equals(m_stage) && "".equals(m_startDate) && "".equals(m_state);
	}


	public String getAssignee() {
		return m_assignee;
	}
	public void setAssignee(String assignee) {
		this.m_assignee = assignee;
	}
	public String getDueDate() {
		return m_dueDate;
	}
	public void setDueDate(String dueDate) {
		this.m_dueDate = dueDate;
	}
	public String getIssueType() {
		return m_issueType;
	}
	public void setIssueType(String issueType) {
		this.m_issueType = issueType;
	}
	public String getMilestone() {
		return m_milestone;
	}
	public void setMilestone(String milestone) {
		this.m_milestone = milestone;
	}
	public String getPriority() {
		return m_priority;
	}
	public void setPriority(String priority) {
		this.m_priority = priority;
	}
	public String getResponsible() {
		return m_responsible;
	}
	public void setResponsible(String responsible) {
		this.m_responsible = responsible;
	}
	public String getResult() {
		return m_result;
	}
	public void setResult(String result) {
		this.m_result = result;
	}
	public String getStage() {
		return m_stage;
	}
	public void setStage(String stage) {
		this.m_stage = stage;
	}
	public String getStartDate() {
		return m_startDate;
	}
	public void setStartDate(String startDate) {
		this.m_startDate = startDate;
	}
	public String getState() {
		return m_state;
	}
	public void setState(String state) {
		this.m_state = state;
	}
}
