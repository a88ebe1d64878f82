/*
 * Calculated field item that also stores a formula string.
 */
package com.beldevex.document.render.data;

public class FormulaItem extends CalcFieldItem{

	private String m_forumla;

	public String getForumla() {
		return m_forumla;
	}
	
	public void setForumla(String forumla) {
		m_forumla = forumla;
	}
}
