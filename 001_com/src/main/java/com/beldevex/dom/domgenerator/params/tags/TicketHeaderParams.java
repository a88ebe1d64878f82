/*
 * Opens a TicketHeader and leaves it open, passing the tag name's second character parsed as an
 * integer, so a name such as "h2" passes 2.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketHeader;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketHeaderParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		context.openElement(new TicketHeader(Integer.parseInt(context.seeTagName().charAt(1) + "")));
		
	}

}
