/*
 * Renders a list element as nested HTML lists, choosing OL for type 2 and UL otherwise. Each
 * item's indent level decides how many inner lists are open before its LI is written; extra levels
 * are closed after the last item. The outer list tag is opened in doStartTag and closed in
 * doEndTag with the same stored tag.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketList;
import com.beldevex.document.elements.TicketListItem;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.HashMap;
import java.util.Map;

public class TicketListParams extends DOM2HtmlParams {

	/**
	 * Chosen in doStartTag and reused for every nested list and for the closing tag, so all levels
	 * use the same list kind.
	 */
	private String m_tag;

	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag(m_tag);
	}

	public void doStartTag(IDOM2HtmlContext context) {
		TicketList ticketList = (TicketList)context.current();
		m_tag = "UL";
		if(ticketList.getType()==2)
			m_tag = "OL";
		
		context.openTag(m_tag, null);
	}

	public void doContent(IDOM2HtmlContext context) {

		TicketList ticketList = (TicketList)context.current();
		
		int itemIndent;
		// Level 1 is the outer list already opened by doStartTag. Indents 1, 2, 2, 1 open one
		// inner list before the second item and close it before the fourth.
		int n = 1;
		
		for(int itemNumber=0; itemNumber < ticketList.getItemCount(); itemNumber++) {
			TicketListItem item = ticketList.getItem(itemNumber);
			itemIndent = item.getIndent();
		
			while(n < itemIndent) {
				context.openTag(m_tag, null);
				++n;
			}
			while(n > itemIndent){
				context.closeTag(m_tag);
				--n;
			}
			Map<String, String> params = null;
			if (item.getType() == 3) {
				params = new HashMap<String, String>();
				params.put("class", "listType3");
			}
			context.openTag("LI", params);
			context.convertInnerElements(item);
			context.closeTag("LI");
		}
		
		// Closes the inner lists still open after the last item; the outer list is left for
		// doEndTag.
		while(n>1) {
			context.closeTag(m_tag);
			--n;
		}
	}

	public int getOptions(TicketElement e) {
		return 33;
	}

	public Class getConvertClass() {
		return TicketList.class;
	}
}
