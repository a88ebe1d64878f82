package com.beldevex.tags;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One tag of a file as read by TagDataParser: its id, name and display color.
 */
public class TagData implements IsSerializable {
	private Long m_id;
	private String m_name;
	private String m_color;

	public TagData(){}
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
	public String getColor() {
		return m_color;
	}
	public void setColor(String color) {
		m_color = color;
	}
}
