/*
 * Session request carrying a primitive long id, which is 0 until setId is called.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetParentRequest extends GwtSessionRequest{
    
	protected long m_id;

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}
}
