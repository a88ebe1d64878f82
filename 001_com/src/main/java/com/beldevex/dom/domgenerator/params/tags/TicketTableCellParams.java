/*
 * Opens a table cell and appends it to the last row of the nearest open TicketTable on the
 * container stack.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableCell;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketTableCellParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		TicketTableCell cell = new TicketTableCell(getCellBorder(context));
		// The cell stays open so following content lands inside it, while the table also gets a
		// reference through its last row.
		context.openElement(cell);
		
		Stack<ITicketElementContainer> list = context.getTicketElementContainerList();
		
		for (int i = list.size() - 1; i >= 0; i --) {
			if(list.get(i) instanceof TicketTable) {
				TicketTable table = (TicketTable)list.get(i);
				table.getRowByNumber(table.getRowsCount() - 1).addCell(cell);
				break;
			}
		}
	}
	
	private int getCellBorder(IDOMGeneratorContext context) {
		// "||" gives border 2, a single backslash gives 0, and any other tag name gives 1.
		if(context.seeTagName().equals("||"))
			return 2;
		else if(context.seeTagName().equals("\\")){
			return 0;
		}
		else
			return 1;
	}

}
