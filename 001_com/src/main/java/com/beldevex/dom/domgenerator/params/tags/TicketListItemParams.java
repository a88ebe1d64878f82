/*
 * Opens a list item whose type comes from the tag's first character and attaches it to the nearest
 * open TicketList, which takes on that type.
 */
package com.beldevex.dom.domgenerator.params.tags;

import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketListItem;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketListItemParams extends DOMGeneratorParams {

	@Override
	public void doStartTag(IDOMGeneratorContext context) {
		// '*' gives 1, '#' gives 2, and any other first character gives 3.
		int type = 3;
		if (context.seeTagName().charAt(0) == '*') {
			type = 1;
		} else if (context.seeTagName().charAt(0) == '#') {
			type = 2;
		}
		
		TicketListItem item = new TicketListItem(type); 
		
		Stack<ITicketElementContainer> list = context.getTicketElementContainerList();
		
		for (int i = list.size() - 1; i >= 0; i --) {
			if(list.get(i) instanceof TicketList) {
				TicketList l = (TicketList)list.get(i);
				l.setType(type);
				// Indent is the tag name length, so "##" gives 2; with no open list the item joins
				// no list and its indent is not set.
				item.setIndent(context.seeTagName().length());
				l.add(item);
				break;
			}
		}
		context.openElement(item);
	}

}
