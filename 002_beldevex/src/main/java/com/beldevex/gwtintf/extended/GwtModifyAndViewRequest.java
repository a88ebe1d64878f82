/*
 * Session request combining a GwtModificationRequest and a GwtCollectionViewRequest so that both
 * travel in one call, plus a newIdStr string.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtCollectionViewRequest;
import com.beldevex.gwtintf.core.GwtModificationRequest;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtModifyAndViewRequest extends GwtSessionRequest{

	private GwtModificationRequest m_modificationRequest;
	private GwtCollectionViewRequest m_viewRequest;
	/**
	 * Plain string with no format check here; it stays null until setNewIdStr runs.
	 */
	private String m_newIdStr;

	public String getNewIdStr() {
		return m_newIdStr;
	}
	public void setNewIdStr(String newIdStr) {
		m_newIdStr = newIdStr;
	}
	public GwtModificationRequest getModificationRequest() {
		return m_modificationRequest;
	}
	public void setModificationRequest(GwtModificationRequest modificationRequest) {
		m_modificationRequest = modificationRequest;
	}
	public GwtCollectionViewRequest getViewRequest() {
		return m_viewRequest;
	}
	public void setViewRequest(GwtCollectionViewRequest viewRequest) {
		m_viewRequest = viewRequest;
	}
	
}
