/*
 * Renders a text effect as the matching inline HTML tag around its content, storing the tag
 * between doStartTag and doEndTag so that both write the same name.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketTextEffect;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketTextEffectParams extends DOM2HtmlParams {

	/**
	 * Holds the tag chosen in doStartTag until doEndTag closes it.
	 */
	private String m_tag;

	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag(m_tag);
	}

	public void doStartTag(IDOM2HtmlContext context) {
		TicketTextEffect styledText = (TicketTextEffect)context.current();
		// Effect codes map as 0 B, 1 EM, 2 U, 3 SUB, 4 SUP, 5 DEL.
		if(styledText.getEffect() == 0)
			m_tag = "B";
		else if(styledText.getEffect() == 5)
			m_tag = "DEL";
		else if(styledText.getEffect() == 1)
			m_tag = "EM";
		else if(styledText.getEffect() == 2) 
			m_tag = "U";
		else if(styledText.getEffect() == 4)
			m_tag = "SUP";
		else if(styledText.getEffect() == 3)
			m_tag = "SUB";

		context.openTag(m_tag, null);
	}

	public int getOptions(TicketElement e) {
		return 0;
	}

	public Class getConvertClass() {
		return TicketTextEffect.class;
	}
}
