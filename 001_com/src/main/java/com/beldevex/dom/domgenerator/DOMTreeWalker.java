/*
 * Visits a built element tree depth-first and hands each element it finds to a subclass callback.
 * Callers such as the context's search methods supply that callback as an anonymous subclass.
 */
package com.beldevex.dom.domgenerator;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.TicketElementCollection;

public abstract class DOMTreeWalker {

	protected abstract void elementFound(TicketElement element);

	/**
	 * Each element is reported before its children. A DatasetDef also gets the headers and footers
	 * of its groupings walked. An element that is an ICContainer is descended through its
	 * collection in preference to the ITicketElementContainer route.
	 */
	public void walk(TicketElementCollection items) {
		for (int i = 0; i < items.size(); i++) {
			TicketElement element = items.getElementAt(i);
			elementFound(element);			
			if (element instanceof DatasetDef) walk((DatasetDef)element);			
			if (element instanceof ICContainer) {
				walk(((ICContainer)element).getElementCollection());
			} else if (element instanceof ITicketElementContainer) {
				walk((ITicketElementContainer)element);
			}
		}
	}
	
	private void walk(DatasetDef d) {
		for (int i = 0; i < d.getGroupingsCount(); i++){
			DatasetGroupingDef gr = d.groupingByIndex(i);
			if (gr.getHeader() != null) 
				walk(gr.getHeader().getElementCollection());
			if (gr.getFooter() != null) 
				walk(gr.getFooter().getElementCollection());						
		}
	}	
	
	/**
	 * Elements held directly in such a container are not reported. Only the collections of nested
	 * ICContainer items, under any depth of nested containers, reach elementFound.
	 */
	private void walk(ITicketElementContainer container) {
		for (int index=0; index<container.getElements().size(); index++) {
			if (container.getElements().get(index) instanceof ITicketElementContainer) {
				walk((ITicketElementContainer) container.getElements().get(index));
			} else if (container.getElements().get(index) instanceof ICContainer) {
				ICContainer item = (ICContainer) container.getElements().get(index);
				walk(item.getElementCollection());
			} 				
		}
	}
		
}
