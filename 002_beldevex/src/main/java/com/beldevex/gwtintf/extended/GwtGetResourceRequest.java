/*
 * Session request that names a resource by its string key, stored exactly as given.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetResourceRequest extends GwtSessionRequest{

	private String m_resourceKey;

	public String getResourceKey() {
		return m_resourceKey;
	}

	public void setResourceKey(String resourceKey) {
		m_resourceKey = resourceKey;
	}
}
