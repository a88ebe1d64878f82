/*
 * A plain holder for four string values (creator, created, signature and description), with a
 * getter and setter for each. Each field starts as null and no setter checks its input.
 */
package com.beldevex.services.server.ps.view.body.helpers;

public class Comment {
	private String m_creator;
	private String m_created;
	private String m_signature;
	private String m_description;
	public String getCreated() {
		return m_created;
	}
	public void setCreated(String created) {
		this.m_created = created;
	}
	public String getCreator() {
		return m_creator;
	}
	public void setCreator(String creator) {
		this.m_creator = creator;
	}
	public String getDescription() {
		return m_description;
	}
	public void setDescription(String description) {
		this.m_description = description;
	}
	public String getSignature() {
		return m_signature;
	}
	public void setSignature(String signature) {
		this.m_signature = signature;
	}
}
