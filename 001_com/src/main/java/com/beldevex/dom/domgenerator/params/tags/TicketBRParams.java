/*
 * Handles a line-break tag by adding a TicketNewLine built with true as a complete element, opened
 * and closed at once.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketBRParams extends DOMGeneratorParams {

	@Override
	public void doSingleTag(IDOMGeneratorContext context) {
		context.openElement(new TicketNewLine(true));
		context.closeElement();
	}

}
