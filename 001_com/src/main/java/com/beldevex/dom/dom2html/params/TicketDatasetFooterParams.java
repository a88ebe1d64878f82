/*
 * Writes the same {footer} marker when the element opens and when it closes, so the dataset
 * footer's content sits between a matching pair of markers.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketDatasetFooterParams extends DOM2HtmlParams {

	@Override
	public void doStartTag(IDOM2HtmlContext context) {
		context.append("{footer}");
	}

	@Override
	public void doEndTag(IDOM2HtmlContext context) {
		context.append("{footer}");
	}

	@Override
	public int getOptions(TicketElement e) {
		return 30;
	}

}
