/*
 * Renders an escaped symbol as one character reference in doStartTag. There is no body or closing
 * tag, so doEndTag adds nothing.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

/**
 * Emits the symbol as a decimal HTML character reference. Example: 'é' (233) becomes "&#233;".
 */
public class TicketEscapedParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		// NOOP
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		TicketEscaped escape = (TicketEscaped) context.current();
		context.append("&#"
						+ String.valueOf((int) escape.getSymbol()) + ";");
	}

	public Class getConvertClass() {
		return TicketEscaped.class;
	}

	@Override
	public int getOptions(TicketElement e) {
		return 0;
	}
}
