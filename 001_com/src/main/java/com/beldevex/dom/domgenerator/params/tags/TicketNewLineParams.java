/*
 * Adds a TicketNewLine built with its no-argument constructor as a complete element, opening and
 * closing it in one step.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketNewLine;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketNewLineParams extends DOMGeneratorParams {

	@Override
	public void doSingleTag(IDOMGeneratorContext context) {
		context.openElement(new TicketNewLine());
		context.closeElement();
	}

}
