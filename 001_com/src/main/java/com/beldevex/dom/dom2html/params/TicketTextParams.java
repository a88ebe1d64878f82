/*
 * Writes a plain text element's text through the context, with no tags around it.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketText;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketTextParams extends DOM2HtmlParams {


	public void doEndTag(IDOM2HtmlContext context) {
	}

	public void doStartTag(IDOM2HtmlContext context) {
	}

	public void doContent(IDOM2HtmlContext context) {
		TicketText text = (TicketText) context.current();
		// appendText is used here, where other converters use append.
		context.appendText(text.getText());
	}

	public int getOptions(TicketElement e) {
		return 0;
	}
	
	public Class getConvertClass() {
		return TicketText.class;
	}
}
