/*
 * Renders a code element as an HTML PRE block. doStartTag opens PRE with the element's language as
 * its lang attribute, doContent writes the code text through appendText, and doEndTag closes the
 * same PRE.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketCode;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.HashMap;

public class TicketCodeParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag("PRE");
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		
		HashMap<String, String> params = new HashMap<>();
		TicketCode code = (TicketCode)context.current(); 
		
		
		// A null language is still put into the map as it is.
		params.put("lang", code.getLang());
		context.openTag("PRE", params);
	}

	@Override
	public int getOptions(TicketElement e) {
		return 23;
	}

	@Override
	public void doContent(IDOM2HtmlContext context) {
		TicketCode code = (TicketCode) context.current();
		context.appendText(code.getText());
	}

	public Class getConvertClass() {
		return TicketCode.class;
	}
}
