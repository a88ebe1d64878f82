/*
 * Renders a line-break element as a BR tag, marked with class "inline" for inline breaks. The
 * break is left out when the next sibling in the container is an element whose converter enables
 * option 1, since the paragraph is ended there anyway.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.HashMap;
import java.util.Map;

public class TicketNewLineParams extends DOM2HtmlParams {


	public void doEndTag(IDOM2HtmlContext context) {
	}

	/**
	 * Looks up the current element's position in its container and asks the next sibling's
	 * converter whether option 1 is set for it; the last element has no next sibling and gives
	 * false.
	 */
	private boolean isNextElementBreaksParagraph(IDOM2HtmlContext context) {
		TicketElement next = null;
		ICContainer cont = context.currentContainer();
		TicketElement e = context.current();
		int index = cont.indexOfElement(e);
		if(index < cont.getElementCollection().size() -1)
			next = cont.getElementAt(index + 1);
		
		if(null==next) return false;
		DOM2HtmlParams params = DOM2HtmlParams.getParams(next);
		if(params.isOptionEnabled(1, next))
			return true;
		return false;
	}
	public void doStartTag(IDOM2HtmlContext context) {
		// Nothing is written here, and doEndTag and doContent write nothing either.
		if(isNextElementBreaksParagraph(context)) return; //we are going to close tag anyway
		TicketNewLine br = (TicketNewLine)context.current();
		Map<String, String> params = null;
		if(br.isInline()) {
			params = new HashMap<String, String>();
			params.put("class", "inline");
		}
		context.singleTag("BR", params);
	}

	public void doContent(IDOM2HtmlContext context) {
	}

	public int getOptions(TicketElement e) {
		return 0;
	}
	
	public Class getConvertClass() {
		return TicketNewLine.class;
	}
}
