/*
 * Response holding two nested results, a GwtModificationResponse and a GwtLongListResponse stored
 * as the view response. The view side is typed as a long list, not as a collections view, and each
 * part stays null until its setter runs.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtModificationResponse;

public class GwtModifyAndViewResponse extends GwtBasicResponse {

	private GwtModificationResponse m_modificationResponse;
	private GwtLongListResponse m_viewResponse;
	public GwtModificationResponse getModificationResponse() {
		return m_modificationResponse;
	}
	public void setModificationResponse(
			GwtModificationResponse modificationResponse) {
		m_modificationResponse = modificationResponse;
	}
	public GwtLongListResponse getViewResponse() {
		return m_viewResponse;
	}
	public void setViewResponse(GwtLongListResponse viewResponse) {
		m_viewResponse = viewResponse;
	}
	
}
