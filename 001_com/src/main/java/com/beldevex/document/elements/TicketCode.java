/*
 * A code block element shown as a "code" macro. Its text and language are kept under the TEXT and
 * LANG keys of one parameter map.
 */
package com.beldevex.document.elements;

import com.beldevex.document.elements.macros.def.intf.ITicketMacro;

import java.io.Serializable;
import java.util.HashMap;

public class TicketCode extends TicketElement implements Serializable, ITicketMacro {
	private static final long serialVersionUID = -1529087909371377637L;

	public static final String TEXT = "text";
	public static final String LANG = "lang";

	private HashMap<String, String> m_params = new HashMap<String, String>();
	
	public String getText() {
		return m_params.get(TEXT);
	}
	
	public void setText(String text) {
		m_params.put(TEXT, text);
	}

	public String getLang() {
		return m_params.get(LANG);
	}
	
	public void setLang(String lang) {
		m_params.put(LANG, lang);
	}

	@Override
	public String getMacroDefName() {
		return "code";
	}

	@Override
	public String getParam(String name) {
		return m_params.get(name);
	}

	@Override
	public HashMap<String, String> getParams() {
		return m_params;
	}
	
}
