/*
 * Writes a dataset parameter as one {param ...} marker with no closing part. Name and value are
 * always written, cond only when it is not "eq", and value2 only when set.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketDatasetParamParams extends DOM2HtmlParams {

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		// NOOP
	}

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		DatasetParam p = (DatasetParam) context.current();
		context.append("{param");
		context.append(context.getWikiSyntaxVersion()<1?":":" ");
		
		context.append("name=\"");
		context.append(p.getName());
		context.append("\"");

		// Example at version 0: name "d", cond "between" and values 1 and 5 give
		// {param:name="d"|cond="between"|value="1"|value2="5"}. With cond "eq" the cond attribute
		// is dropped. getCond() must not be null here.
		if (!p.getCond().equals("eq")) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("cond=\"");
			context.append(p.getCond());
			context.append("\"");
		}

		context.append(context.getWikiSyntaxVersion()<1?"|":" ");
		context.append("value=\"");
		context.append(p.getValue());
		context.append("\"");

		if (p.getValue2() != null) {
			context.append(context.getWikiSyntaxVersion()<1?"|":" ");
			context.append("value2=\"");
			context.append(p.getValue2());
			context.append("\"");
		}

		context.append("}");
	}

	@Override
	public int getOptions(TicketElement e) {
		return 18;
	}
}
