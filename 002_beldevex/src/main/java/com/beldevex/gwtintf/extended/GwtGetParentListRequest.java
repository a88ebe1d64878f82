/*
 * Session request naming an item by a nullable Long id and a section string, both null until set;
 * it also declares IsSerializable for GWT RPC.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetParentListRequest extends GwtSessionRequest implements
		IsSerializable {
	private static final long serialVersionUID = 0;

	private Long m_id;
	private String m_section;
	public Long getId() {
		return m_id;
	}
	public void setId(Long id) {
		m_id = id;
	}
	public void setSection(String section){
		m_section = section;
	}
	public String getSection(){
		return m_section;
	}

}
