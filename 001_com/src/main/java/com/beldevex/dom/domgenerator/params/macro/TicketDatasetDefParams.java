/*
 * Handles the dataset macro: the start builds a DatasetDef from its parameters and opens it with a
 * NullContainer and a first grouping, and the end records the enclosing dataset and closes what
 * was opened. That first grouping has no field, so every dataset built here starts with one
 * grouping, which the grouping macro relies on when it reads the last grouping.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.NullContainer;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.DOMGeneratorUtils;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

import java.util.Stack;

public class TicketDatasetDefParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        String name = context.getParam(WikiMacroParams.NAME);
        if (name==null) {
            throw new EWikiError("Can't create dataset without name");
        }
        
        DatasetDef datasetDef = new DatasetDef(name);

        // Visibility defaults to true when the parameter is absent; otherwise it is parsed by
        // DOMGeneratorUtils.
        String visible = context.getParam(WikiMacroParams.VISIBLE);
        if (visible!=null){
            datasetDef.setVisible(DOMGeneratorUtils.getParamAsBoolean(visible));
        }
            
        else
            datasetDef.setVisible(true);
        
        String count = context.getParam(WikiMacroParams.COUNT);
        if (count!=null) {
            // A non-integer count such as "ten" becomes an EWikiError rather than a
            // NumberFormatException.
            try {
                datasetDef.setCount(Integer.parseInt(count));
            } catch (NumberFormatException e) {
                throw new EWikiError("Dataset count must be an integer: " + count);
            }
        }
        
        String orderby = context.getParam(WikiMacroParams.ORDERBY);
        if (orderby!=null)
            datasetDef.setOrderBy(orderby);
        
        String id = context.getParam(WikiMacroParams.ID);
        if (id!=null){
        	datasetDef.setId(id);
        }
        //add mandatory grouping
        DatasetGroupingDef g = new DatasetGroupingDef();
        datasetDef.addGrouping(g);
        
        //opening...
        NullContainer nullc = new NullContainer();
        context.openElement(datasetDef);
        context.openElement(nullc);
        context.openElement(g);
	}


    @Override
	public void doEndMacro(IDOMGeneratorContext context) throws EWikiError {
		DatasetDef datasetDef = null;
        DatasetDef parent = null;
        Stack<DatasetDef> list = context.getDatasetStack();
        // The parent is the entry just below the top; popping, peeking and pushing back leaves the
        // stack as it was, and a single-entry stack gives a null parent.
        if (list.size() > 0){
            datasetDef = list.peek();
            if (list.size() > 1){
                list.pop();
                parent = list.peek();
                list.push(datasetDef);
            }
        }
        // The two closes run only when a dataset was found and match the two elements opened after
        // the dataset in doStartMacro.
        if (datasetDef!=null){
            datasetDef.setParentDataset(parent);
            //два элемента, которые не отображаются в дереве
            context.closeElement();
            context.closeElement();
        }
        super.doEndMacro(context);
	}

	

	
}
