/*
 * Handles a paragraph break: inside an open paragraph it closes it and starts a new one, and
 * anywhere else it emits two new lines instead.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketParagraphParams extends DOMGeneratorParams {

	@Override
	public void doSingleTag(IDOMGeneratorContext context) {
		if (context.seeCollectionContainer() instanceof TicketParagraph) {
			// Closing first keeps paragraphs from nesting.
			context.closeElement();
			context.openElement(new TicketParagraph());
		} else {
			context.openElement(new TicketNewLine());
			context.closeElement();
			context.openElement(new TicketNewLine());
			context.closeElement();
		}
	}

}
