/*
 * Opens a FooterDef and sets it as the footer of the context's current grouping; it throws
 * EWikiError before anything is opened when no dataset is open, e.g. a footer macro outside any
 * dataset.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketFooterDefParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        Stack<DatasetDef> list = context.getDatasetStack();
        if (list.size() == 0) 
            throw new EWikiError("Can't create footer outside of the dataset");
        FooterDef footer = new FooterDef();
        context.seeGrouping().setFooter(footer);
        context.openElement(footer);
        
	}


	
}
