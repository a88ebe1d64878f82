/*
 * Adds a grouping with a named field to the innermost open dataset and opens it, refusing when no
 * dataset is open, when no field is given, or when the current collection container is the header
 * or footer of the dataset's last grouping.
 */
package com.beldevex.dom.domgenerator.params.macro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;
import com.beldevex.wiki.WikiMacroParams;

import java.util.Stack;

public class TicketDatasetGroupingDefParams extends DOMGeneratorParams {

	@Override
	public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        DatasetDef d = null;
        Stack<DatasetDef> list = context.getDatasetStack();
        if (list.size() == 0) 
            throw new EWikiError("Can't create grouping outside of dataset");
        else
            d = list.peek();
        // check if caret from last grouping not inside header/footer of last grouping
        DatasetGroupingDef lastGroup = d.groupingByIndex(d.getGroupingsCount()-1);
        // Reads the last grouping at index count-1; a dataset opened by the dataset macro always
        // holds at least its field-less first grouping, so the index is 0 or more there.
        if (lastGroup.getHeader() != null) {
            // Compares the container the caret is in with the last grouping's header and footer,
            // so a grouping macro placed inside that header or footer is rejected.
            ICContainer lastContainer = context.seeCollectionContainer();
            if (lastContainer.equals(lastGroup.getHeader()))
                throw new EWikiError("Can't create grouping inside header/footer");
            if (lastGroup.getFooter() != null &&  lastContainer.equals(lastGroup.getFooter()))
                throw new EWikiError("Can't create grouping inside header/footer");
        } else if (lastGroup.getFooter() != null) {
            ICContainer lastContainer = context.seeCollectionContainer();
            if (lastContainer.equals(lastGroup.getFooter()))
                throw new EWikiError("Can't create grouping inside header/footer");
        }
        
        if (context.getParam(WikiMacroParams.FIELD)==null)
            throw new EWikiError("Can't create grouping without field name specified");
        
        DatasetGroupingDef g = new DatasetGroupingDef(context.getParam(WikiMacroParams.FIELD));
        d.addGrouping(g);
        context.openElement(g);
	}

	
}
