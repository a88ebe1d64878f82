/*
 * Turns a field macro into either a plain dataset field or an aggregate field and adds it as an
 * element that is opened and closed at once. The choice depends on the tag name and on whether a
 * header or footer of the current grouping is among the open containers. The top of the dataset
 * stack supplies the default dataset name.
 */
package com.beldevex.dom.domgenerator.params.singlemacro;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetFieldDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.DOMGeneratorUtils;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

import java.util.Stack;

public class TicketFieldDefParams extends DOMGeneratorParams {

	/**
	 * Reported when an aggregate field tag appears outside any header or footer of the current
	 * grouping.
	 */
	private static final String ERR_MESSAGE = "To create AggregateField current header/footer must be defined";

	@Override
	public void doSingleMacro(IDOMGeneratorContext context) throws EWikiError {
		DatasetDef d = null;
		Stack<DatasetDef> list = context.getDatasetStack();
		if(list.size() > 0)
			d = (DatasetDef) list.peek();
		
		boolean insideHeaderFooter = isInsideHeaderFooter(context.seeGrouping(), context);
		// A plain field tag becomes an aggregate inside a header or footer, while an afield tag is
		// accepted only there and fails anywhere else.
		if("afield".equalsIgnoreCase(context.seeTagName()) || (insideHeaderFooter && "field".equalsIgnoreCase(context.seeTagName()))){
			if(!insideHeaderFooter)
				throw new EWikiError(ERR_MESSAGE);
			doAggregateField(context, d);
		} else {
			doField(context, d);
		}
	}	

	private void doField(IDOMGeneratorContext context, DatasetDef dataset)
			throws EWikiError {
		if(dataset == null)
			throw new EWikiError("Can't create field without DatasetDef");
		
		String name = context.getParam(WikiMacroParams.NAME);
		if(name == null)
			name = context.getParam("paramKey0");
		if(name == null)
			throw new EWikiError("Can't create field without name");
		
		DatasetFieldDef field = new DatasetFieldDef(name);
		field.setFormat(context.getParam(WikiMacroParams.FORMAT));
		
		String id = context.getParam(WikiMacroParams.ID);
		if(id != null)
			field.setId(id);
		
		// Visibility defaults to true when the parameter is absent.
		String visible = context.getParam(WikiMacroParams.VISIBLE);
		if(visible != null) {
			field.setVisible(DOMGeneratorUtils.getParamAsBoolean(visible));
		}
		else
			field.setVisible(true);
		
		String d = context.getParam(WikiMacroParams.DATASET);
		if(d == null)
			d = dataset.getName();
		field.setDatasetName(d);
		
		context.openElement(field);
		context.closeElement();
	}

	private void doAggregateField(IDOMGeneratorContext context,
			DatasetDef dataset) throws EWikiError {
		String name = context.getParam(WikiMacroParams.NAME);
		if(name == null)
			name = context.getParam("paramKey0");
		if(name == null)
			throw new EWikiError("Can't create aggregate field without name");
		
		AggregateFieldDef afield = new AggregateFieldDef(name, context.getParam(WikiMacroParams.FUNC));
		afield.setFormat(context.getParam(WikiMacroParams.FORMAT));

		String d = context.getParam(WikiMacroParams.DATASET);
		// Without a DATASET parameter the field is bound to the dataset on top of the stack.
		if(d == null)
			d = dataset.getName();
		afield.setDatasetName(d);
		
		String id = context.getParam(WikiMacroParams.ID);
		if(id != null)
			afield.setId(id);
		
		String visible = context.getParam(WikiMacroParams.VISIBLE);
		if(visible != null) {
			afield.setVisible(DOMGeneratorUtils.getParamAsBoolean(visible));
		}
		else
			afield.setVisible(true);
		
		context.openElement(afield);
		context.closeElement();
	}

	/**
	 * The result does not depend on scan order: it is true once any open container equals the
	 * grouping's header or footer, and false when there is no grouping.
	 */
	private boolean isInsideHeaderFooter(DatasetGroupingDef grouping, IDOMGeneratorContext context) {
		if(grouping == null)
			return false;
		
		Stack<ICContainer> list = context.getCContainerList();
		
		for (int i = list.size() - 1; i >= 0; i --) {
			if(list.get(i).equals(grouping.getHeader()) || list.get(i).equals(grouping.getFooter()))
				return true;
		}
		return false;
	}
}
