/*
 * Renders a paragraph element as a P tag around its converted children. Whether P is opened and
 * closed depends on whether the first and last children have option 1 enabled in their own
 * converters; such children end the paragraph themselves. A paragraph holding only a line break
 * writes nothing.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;
import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketParagraphParams extends DOM2HtmlParams {


	public void doEndTag(IDOM2HtmlContext context) {
	}

	public void doStartTag(IDOM2HtmlContext context) {
	}

	/**
	 * Delegates to the converter registered for the element, so the answer depends on that
	 * element's own options.
	 */
	boolean isBreakParagraphEnabled(TicketElement element) {
		DOM2HtmlParams params = DOM2HtmlParams.getParams(element);
		return params.isOptionEnabled(1, element);
	}
	public void doContent(IDOM2HtmlContext context) {
		TicketParagraph paragraph = (TicketParagraph) context.current();
		TicketElementCollection pc = paragraph.getElementCollection();

		if (pc.size() == 1 && pc.getElementAt(0) instanceof TicketNewLine) 
			return; //do not create paragraph with only carriage return
		
		if(pc.size()>0) {
			// P is opened only when the first child does not carry option 1 itself.
			if(!isBreakParagraphEnabled(pc.getElementAt(0))) {
		 		context.openTag("P", null);
		 		context.convertInnerElements(paragraph);
				// When the last child carries option 1, the P is left open here.
				if(!isBreakParagraphEnabled(pc.getElementAt(pc.size()-1))) {
		 			context.closeTag("P"); 
				}
			} else {
		 		// Here no P is opened, but P is still closed when the last child lacks option 1.
		 		context.convertInnerElements(paragraph);
				if(!isBreakParagraphEnabled(pc.getElementAt(pc.size()-1))) {
		 			context.closeTag("P"); 
				}
			}
		}
	}

	public int getOptions(TicketElement e) {
		return 0;
	}
	
	public Class getConvertClass() {
		return TicketParagraph.class;
	}
}
