/*
 * Opens the body of the innermost dataset on the context's dataset stack, allowing one body with
 * content per dataset.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.TicketDatasetBody;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.Stack;

public class TicketDatasetBodyParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        DatasetDef d = null;
        Stack<DatasetDef> list = context.getDatasetStack();
        // Throws when no dataset is open, e.g. a dbody macro at the top level.
        if (list.size() == 0) 
            throw new EWikiError("Can't create {dbody} outside of the dataset");
        else
            d = list.peek();
        //check unique
        if (d.getBody().getElementCollection().size() > 0) {
            throw new EWikiError("{dbody} already specified for dataset");
        }
        
        // The uniqueness check counts elements, so a dataset whose current body is still empty
        // gets it replaced by this new one.
        TicketDatasetBody body = new TicketDatasetBody();
        d.setBody(body);
        context.openElement(body);
  	
	}

	@Override
	public void doEndMacro(IDOMGeneratorContext context) throws EWikiError {
		super.doEndMacro(context);
	}
	
}
