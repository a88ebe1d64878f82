/*
 * Renders a JSON element as a PRE block titled with the element's name and marked with class
 * "json" and lang "json". doContent writes the JSON text through appendText, between the openTag
 * of doStartTag and the closeTag of doEndTag.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketJson;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.HashMap;

public class TicketJsonParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag("PRE");
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		
		// A HashMap gives the three attributes no fixed order.
		HashMap<String, String> params = new HashMap<>();
		TicketJson json = (TicketJson)context.current(); 
		
		
		params.put("title", json.getName());
		params.put("class", "json");
		params.put("lang", "json");
		context.openTag("PRE", params);
	}

	@Override
	public int getOptions(TicketElement e) {
		return 23;
	}

	@Override
	public void doContent(IDOM2HtmlContext context) {
		TicketJson json = (TicketJson) context.current();
		context.appendText(json.getCode());

	}

	public Class getConvertClass() {
		return TicketJson.class;
	}
}
