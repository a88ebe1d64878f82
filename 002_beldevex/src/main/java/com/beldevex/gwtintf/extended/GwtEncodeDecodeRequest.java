/*
 * Session request holding a data string, a key string and an encode flag. The fields are protected
 * so that subclasses can reach them directly.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtEncodeDecodeRequest extends GwtSessionRequest implements IsSerializable {
	/**
	 * Fixed version identifier for standard Java serialisation.
	 */
	private static final long serialVersionUID = -2343388097957134557L;

	/**
	 * Defaults to false, so an unset flag means the request is not for encoding.
	 */
	protected boolean m_encode;
	protected String m_data;
	protected String m_key;

	public boolean isEncode() {
		return m_encode;
	}

	public void setEncode(boolean encode) {
		this.m_encode = encode;
	}

	public String getData() {
		return m_data;
	}

	public void setData(String data) {
		this.m_data = data;
	}

	public String getKey() {
		return m_key;
	}

	public void setKey(String key) {
		this.m_key = key;
	}

}
