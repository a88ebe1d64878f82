/*
 * Serializable holder of options for one macro's output: a custom HTML tag with its attribute map,
 * code emitted before and after the content, and the macro names allowed as parents and as
 * children. Every field is null until set. Setters keep the list and map passed in rather than a
 * copy, so later changes by the caller show through.
 */
package com.beldevex.dom;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DOMOptions implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String m_customHtmlTag;
	private String m_preContentCode;
	private String m_postContentCode;
	private List<String> m_allowedChildMacros;
	private List<String> m_allowedParentMacros;
	private Map<String, String> m_customHtmlTagParams;

	public String getPreContentCode() {
		return m_preContentCode;
	}

	public void setPreContentCode(String preContentCode) {
		m_preContentCode = preContentCode;
	}

	public String getPostContentCode() {
		return m_postContentCode;
	}

	public void setPostContentCode(String postContentCode) {
		m_postContentCode = postContentCode;
	}

	public List<String> getAllowedParentMacros() {
		return m_allowedParentMacros;
	}

	public void setAllowedParentMacros(List<String> allowedParentMAcros) {
		m_allowedParentMacros = allowedParentMAcros;
	}

	public List<String> getAllowedChildMacros() {
		return m_allowedChildMacros;
	}

	public void setAllowedChildMacros(List<String> allowedChildMacros) {
		m_allowedChildMacros = allowedChildMacros;
	}

	public String getCustomHtmlTag() {
		return m_customHtmlTag;
	}

	public void setCustomHtmlTag(String customHtmlTag) {
		m_customHtmlTag = customHtmlTag;
	}

	public Map<String, String> getCustomHtmlTagParams() {
		return m_customHtmlTagParams;
	}

	public void setCustomHtmlTagParams(
			Map<String, String> customHtmlTagParams) {
		m_customHtmlTagParams = customHtmlTagParams;
	}

}
