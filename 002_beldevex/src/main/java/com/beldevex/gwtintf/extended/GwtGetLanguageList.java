/*
 * Session request with one flag, showInactive, which stays false unless setShowInactive(true) is
 * called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetLanguageList extends GwtSessionRequest{
	
	private boolean m_showInactive;

	public boolean isShowInactive() {
		return m_showInactive;
	}

	public void setShowInactive(boolean showInactive) {
		m_showInactive = showInactive;
	}
}
