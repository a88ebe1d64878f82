/*
 * A macro element named "json" whose name and code live in one parameter map under the NAME and
 * CODE keys, so getParam and getParams expose the same values the typed accessors set.
 */
package com.beldevex.document.elements;

import com.beldevex.document.elements.macros.def.intf.ITicketMacro;

import java.io.Serializable;
import java.util.HashMap;

public class TicketJson extends TicketElement implements Serializable, ITicketMacro {
	private static final long serialVersionUID = -1529087909371377637L;
	
	public static final String NAME = "name";
	public static final String CODE = "code";

	private HashMap<String, String> m_params = new HashMap<String, String>();

	public String getCode() {
		return m_params.get(CODE);
	}

	public void setCode(String value) {
		m_params.put(CODE, value);
	}
	

	public String getName() {
		return m_params.get(NAME);
	}
	
	public void setName(String value) {
		m_params.put(NAME, value);
	}


	@Override
	public String getMacroDefName() {
		return "json";
	}


	@Override
	public String getParam(String name) {
		return m_params.get(name);
	}

	@Override
	public HashMap<String, String> getParams() {
		// Returns the live map, so changes made through it show up in getCode and getName.
		return m_params;
	}
}
