/*
 * Renders a table element as a TABLE with class "simpletable", one TR per row and one cell tag per
 * cell. The cell's border type picks TD, TH, or TD with a no-border class. Empty cells get a
 * non-breaking space entity so they still render.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketTable;
import com.beldevex.document.elements.TicketTableCell;
import com.beldevex.document.elements.TicketTableRow;
import com.beldevex.document.elements.TicketText;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

import java.util.HashMap;

public class TicketTableParams extends DOM2HtmlParams {

	public void doEndTag(IDOM2HtmlContext context) {
		context.closeTag("TABLE");
	}

	public void doStartTag(IDOM2HtmlContext context) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("class", "simpletable");
		context.openTag("TABLE", params);
	}
	private void convertCell(IDOM2HtmlContext context, TicketTableCell cell) {
		// A cell counts as empty when it has no children, or only one text child whose text equals
		// the literal checked below.
		boolean bEmpty = false;
		//empty cell
		bEmpty = cell.getElementCollection().size() == 0; 
		//cell with one nBSP
		if(!bEmpty && cell.getElementCollection().size() == 1 && cell.getElementAt(0) instanceof TicketText) {
			TicketText text = (TicketText) cell.getElementAt(0);
			if(" ".equals(text.getText())) bEmpty = true; 
		}
		
		// The entity is written in place of the cell's content, so such a cell never converts its
		// children.
		if(bEmpty) context.append("&nbsp;");
		else
			context.convertInnerElements(cell);
	}

	public void doContent(IDOM2HtmlContext context) {
		TicketTable table = (TicketTable) context.current();
		for (int j = 0; j < table.getRowsCount(); ++j) {
			TicketTableRow row = table.getRowByNumber(j);

			context.openTag("TR", null);

			for (int k = 0; k < row.getCellsCount(); ++k) {
				TicketTableCell cell = row.getCell(k);
				
				String end = null;
				// Border type 1 gives a plain TD, 2 a header TH, 0 a TD with class
				// "wiki_td_noborder".
				if (cell.getBorderType() == 1) {
					context.openTag("TD", null);
					end = "TD";
				} else if (cell.getBorderType() == 2) {
					context.openTag("TH", null);
					end = "TH";
				} else if(cell.getBorderType() == 0){
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("class", "wiki_td_noborder");
					
					context.openTag("TD", params);
					end = "TD";
				}
				convertCell(context, cell);
				// The closing tag matches the one opened above, stored in end.
				context.closeTag(end);
			}
			context.closeTag("TR");
		}
	}

	public int getOptions(TicketElement e) {
		// Returns the same option value as the list converter.
		return 33;
	}

	public Class getConvertClass() {
		return TicketTable.class;
	}
}
