/*
 * Opens an empty TicketList and leaves it open so that list item tags that follow can find it on
 * the container stack.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketList;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketListParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		context.openElement(new TicketList());
	}

}
