/*
 * Opens a TicketTable and leaves it open so that cell tags that follow find it as the nearest
 * table on the stack.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketTable;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

public class TicketTableParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		context.openElement(new TicketTable());
	}

}
