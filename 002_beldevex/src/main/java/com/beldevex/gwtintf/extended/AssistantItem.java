/*
 * Plain data holder marked with GWT's IsSerializable so it can travel over GWT RPC. It carries an
 * id, a user name, a user id and two int fields, and its accessors only read and write the
 * matching field.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

public class AssistantItem implements IsSerializable {
	/**
	 * The boxed Long ids can be null, while the int fields read as 0 until they are set.
	 */
	Long m_id;
	String m_userName;
	int m_power;
	int m_type;
	Long m_userId;
	
	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		this.m_id = id;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		this.m_userName = userName;
	}

	public int getPower() {
		return m_power;
	}

	public void setPower(int power) {
		this.m_power = power;
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		this.m_type = type;
	}

	public Long getUserId() {
		return m_userId;
	}

	public void setUserId(Long userId) {
		this.m_userId = userId;
	}

}
