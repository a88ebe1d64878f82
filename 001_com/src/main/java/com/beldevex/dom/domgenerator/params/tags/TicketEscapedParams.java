/*
 * Adds an escaped-character element, opened and closed at once, holding the second character of
 * the tag name, so the name needs at least two characters.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketEscaped;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketEscapedParams extends DOMGeneratorParams {
	@Override
	public void doSingleTag(IDOMGeneratorContext context) {
		context.openElement(new TicketEscaped(context.seeTagName().charAt(1)));
		context.closeElement();
	}

}
