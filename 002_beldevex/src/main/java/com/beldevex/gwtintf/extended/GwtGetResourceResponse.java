/*
 * Response returning one resource as a GwtVariant, which stays null until setResource is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtVariant;

public class GwtGetResourceResponse extends GwtBasicResponse{
	
	private GwtVariant m_resource;

	public GwtVariant getResource() {
		return m_resource;
	}

	public void setResource(GwtVariant resource) {
		m_resource = resource;
	}
}
