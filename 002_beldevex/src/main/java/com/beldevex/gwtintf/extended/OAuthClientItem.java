package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One configured OAuth provider offered on the login page: its key, icon and title.
 */
public class OAuthClientItem implements IsSerializable {
	private String m_key;
	private String m_image;
	private String m_title;

	public OAuthClientItem(){}
	public String getKey() {
		return m_key;
	}
	public void setKey(String key) {
		m_key = key;
	}
	public String getImage() {
		return m_image;
	}
	public void setImage(String image) {
		m_image = image;
	}
	public String getTitle() {
		return m_title;
	}
	public void setTitle(String title) {
		m_title = title;
	}
}
