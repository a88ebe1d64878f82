/*
 * Opens a HeaderDef and sets it as the header of the context's current grouping; it throws
 * EWikiError before anything is opened when no dataset is open, e.g. a header macro outside any
 * dataset.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketHeaderDefParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        Stack<DatasetDef> list = context.getDatasetStack();
        if (list.size() == 0) 
            throw new EWikiError("Can't create header outside the dataset");
        HeaderDef header = new HeaderDef();
        context.seeGrouping().setHeader(header);
        context.openElement(header);
	}


	
}
