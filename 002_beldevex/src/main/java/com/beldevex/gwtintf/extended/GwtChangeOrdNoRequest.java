/*
 * Session request for reordering that names a file, its parent, a type string, a filter map and
 * one of four move commands.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;
import com.beldevex.gwtintf.core.GwtVariant;

import java.util.HashMap;

public class GwtChangeOrdNoRequest extends GwtSessionRequest {
	/**
	 * Codes for orderCommand are 0 up, 1 down, 2 top and 3 bottom. setOrderCommand does not check
	 * the range, so any int is stored.
	 */
	public static final int ORDER_MOVEUP=0;
	public static final int ORDER_MOVEDOWN=1;
	public static final int ORDER_MOVETOP=2;
	public static final int ORDER_MOVEBOTTOM=3;
	
	private Long m_fileId;
	private Long m_parentId;
	
	/**
	 * Defaults to 0, which equals ORDER_MOVEUP, so a request whose command is never set reads as a
	 * move up.
	 */
	private int orderCommand;
	
	private String m_type;
	/**
	 * Starts empty, and getWhere returns the live map, so entries can be added in place.
	 */
	private HashMap<String, GwtVariant> m_where = new HashMap<String, GwtVariant>();
	
	/**
	 * GWT RPC needs a no-argument constructor to rebuild the object.
	 */
	public GwtChangeOrdNoRequest() {
	}
	
	public void setFileId(Long fileId) {
		this.m_fileId = fileId;
	}
	public Long getFileId() {
		return m_fileId;
	}
	public void setParentId(Long parentId) {
		this.m_parentId = parentId;
	}
	public Long getParentId() {
		return m_parentId;
	}
	public void setOrderCommand(int orderCommand) {
		this.orderCommand = orderCommand;
	}
	public int getOrderCommand() {
		return orderCommand;
	}

	public void setType(String type) {
		this.m_type = type;
	}

	public String getType() {
		return m_type;
	}

	public void setWhere(HashMap<String, GwtVariant> where) {
		this.m_where = where;
	}

	public HashMap<String, GwtVariant> getWhere() {
		return m_where;
	}
}
