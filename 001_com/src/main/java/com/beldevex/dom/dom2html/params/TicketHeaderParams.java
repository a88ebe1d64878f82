/*
 * Renders a ticket header as an HTML heading element chosen from HTMLTags.H by the header's
 * number. The heading is opened without attributes in doStartTag and closed in doEndTag.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketHeader;
import com.beldevex.dom.HTMLTags;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketHeaderParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		TicketHeader header = (TicketHeader) context.current();
		
		// Numbers count from 1: header number 2 uses H[1] for both opening and closing. A number
		// outside 1 to H.length throws ArrayIndexOutOfBoundsException.
		context.closeTag(HTMLTags.H[header.getNumber() - 1]);
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		TicketHeader header = (TicketHeader) context.current();
		context.openTag(HTMLTags.H[header.getNumber() - 1], null);
	}

	
	@Override
	public int getOptions(TicketElement e) {
		return 33;
	}

	public Class getConvertClass() {
		return TicketHeader.class;
	}
	
}
