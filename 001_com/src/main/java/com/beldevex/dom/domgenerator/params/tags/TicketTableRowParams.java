/*
 * Starts a ticket table row tag by creating a row, opening it in the generator context, then
 * attaching it to an enclosing table.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableRow;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketTableRowParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		TicketTableRow row = new TicketTableRow();
		context.openElement(row);
		Stack containerStack = context.getTicketElementContainerList();
		// Scanning from the top finds the innermost table; with no table on the stack the row
		// stays unattached.
		for ( int i = containerStack.size() - 1; i >= 0; --i ) {
			if ( containerStack.get(i) instanceof TicketTable ) {
				TicketTable table = (TicketTable) containerStack.get(i);
				table.addRow(row);
				break;
			}
		}
	}

}
