/*
 * The contract handlers use to open and close elements and to read the current tag, parameters,
 * content, innermost container, grouping, and the container and dataset stacks.
 * DOMGeneratorContext implements it, and the default end hooks in DOMGeneratorParams call
 * closeElement through it.
 */
package com.beldevex.dom.domgenerator;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.dom.IUserGroupValidator;

import java.util.Set;
import java.util.Stack;

public interface IDOMGeneratorContext {
	
	public void openElement(Object e);
	public void closeElement();
	public Object getElement();


	public String getContent();
	
	public String seeTagName();
	public ICContainer seeCollectionContainer();
	public DatasetGroupingDef seeGrouping();
	public String getParam(String key);
	public Set<String> getParamKeys();


	Stack<ITicketElementContainer> getTicketElementContainerList();
	Stack<ICContainer> getCContainerList();
	Stack<DatasetDef> getDatasetStack();


	public IUserGroupValidator getUserGroupValidator();
}
