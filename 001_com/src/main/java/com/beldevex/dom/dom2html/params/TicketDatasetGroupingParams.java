/*
 * Writes a grouping section as an opening {group-by field="..."} marker that names the grouping
 * field, and a closing {group-by} marker.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketDatasetGroupingParams extends DOM2HtmlParams {
	
	DatasetGroupingDef grouping = null;

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		grouping = (DatasetGroupingDef)context.current();
		context.append("{group-by");
		// field is the only attribute, so the separator is ":" below wiki syntax version 1 and a
		// space from version 1 on.
		context.append(context.getWikiSyntaxVersion()<1?":":" ");
		context.append("field=\"");
		context.append(grouping.getGroupingFieldName());
		context.append("\"}");
	}

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		context.append("{group-by}");
	}

	@Override
	public int getOptions(TicketElement e) {
		return 30;
	}

}
