/*
 * An auth scheme that holds a single string id, null until setOauthId is called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtOAuthScheme extends GwtAuthScheme implements IsSerializable{
	String m_oauthId;

	public String getOauthId() {
		return m_oauthId;
	}

	public void setOauthId(String oauthId) {
		m_oauthId = oauthId;
	}
	
}
