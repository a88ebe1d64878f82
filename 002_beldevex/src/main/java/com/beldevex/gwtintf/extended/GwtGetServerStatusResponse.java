/*
 * Response with a single busy flag, which is false unless setBusy(true) was called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;

public class GwtGetServerStatusResponse extends GwtBasicResponse{
	boolean m_busy;

	public boolean isBusy() {
		return m_busy;
	}

	public void setBusy(boolean busy) {
		m_busy = busy;
	}
}
