/*
 * Handles a single macro that adds a named parameter to the dataset definition on top of the
 * context's dataset stack. The parameter is attached directly to that definition and is not opened
 * as a document element.
 */
package com.beldevex.dom.domgenerator.params.singlemacro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

import java.util.Stack;

public class TicketDatasetDefParamParams extends DOMGeneratorParams {

	@Override
	public void doSingleMacro(IDOMGeneratorContext context)
			throws EWikiError {
		DatasetDef d = null;
		Stack<DatasetDef> list = context.getDatasetStack();
		// An empty stack leaves d null, and the next check turns that into an error, so a
		// parameter never goes without an owning definition.
		if(list.size() > 0)
			d = (DatasetDef) list.peek();
		if(d == null)
			throw new EWikiError("Current datasetDef must be defined to add parameters");
		String name = context.getParam(WikiMacroParams.NAME);
		if(name == null)
			throw new EWikiError("Can't create dataset parameter without name");
		String value = context.getParam(WikiMacroParams.VALUE);
		if(value == null)
			throw new EWikiError("Can't create dataset parameter without value");
		
		DatasetParam param = new DatasetParam();
		param.setName(name);
		param.setValue(value);
		param.setValue2(context.getParam(WikiMacroParams.VALUE2));
		
		String cond = context.getParam(WikiMacroParams.COND);
		if(cond != null)
			param.setCond(cond);
		
		d.addParam(param);
	}

}
