/*
 * Tracks nesting state while a DOM is built from parsed wiki markup. openElement adds each element
 * to the current collection container and pushes it onto parallel stacks by type. closeElement
 * pops those stacks again in the same pattern. Handlers read the current tag name, its parameters,
 * and the innermost container, grouping and dataset through the getters. The bottom collection
 * container serves as the root that elementsByClass and elementsByMacroName search, so a container
 * must be opened before any element is added or any lookup runs.
 */
package com.beldevex.dom.domgenerator;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.ITicketElementContainer;
import com.beldevex.document.elements.NullContainer;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.dom.IUserGroupValidator;
import com.beldevex.wiki.WikiParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

public class DOMGeneratorContext implements IDOMGeneratorContext {
	
	private String m_content;
	private HashMap<String, String> m_params = new HashMap<String, String>();
	/**
	 * Tag names nest like the markup; the top one decides how getParam falls back for
	 * single-parameter tags.
	 */
	private Stack<String> m_tagNames = new Stack<String>();

	private Stack<ICContainer> m_ccontainers = new Stack<ICContainer>();
	private Stack<ITicketElementContainer> m_econtainers = new Stack<ITicketElementContainer>();
	private Stack<DatasetGroupingDef> m_groups = new Stack<DatasetGroupingDef>();
	private Stack<DatasetDef> m_datasets = new Stack<DatasetDef>();
	/**
	 * Holds every element that openElement pushed, in opening order, so closeElement knows which
	 * typed stacks to pop.
	 */
	private Stack<Object> m_elements = new Stack<Object>();
	IUserGroupValidator m_userGroupValidator;	
	
	
	public void setContent(String content) {
		m_content = content;
	}
		
	public IUserGroupValidator getUserGroupValidator() {
		return m_userGroupValidator;
	}

	public void setUserGroupValidator(IUserGroupValidator userGroupValidator) {
		this.m_userGroupValidator = userGroupValidator;
	}

	public String getContent() {
		return m_content;
	}	
	

	public void setParams(HashMap<String, String> params){
		m_params = params;
	}

	public String getParam(String key) {		
		// An exact key wins. Otherwise, under a single-parameter tag that has any parameters,
		// every key resolves to the value stored as paramKey0. On a miss the tag stack must not be
		// empty, since seeTagName peeks it.
		if (m_params.get(key) != null)
			return m_params.get(key);		
		
		if (WikiParserUtils.isSingleParameterTag(seeTagName()) && m_params.size() > 0) {		
			return m_params.get("paramKey0");
		}
		
		return null;
	}
	
	private void pushCollectionContainer(ICContainer cc){
		m_ccontainers.push(cc);		
	}

	private ICContainer popCollectionContainer(){
		return m_ccontainers.pop();		
	}

	public ICContainer seeCollectionContainer(){
		return m_ccontainers.peek();
	}

	/**
	 * Returns the live stack, so a caller that pushes or pops it changes the context state.
	 */
	public Stack<ICContainer> getCContainerList() {
		return m_ccontainers;
	}
	
	private DatasetDef popDataset(){
		return m_datasets.pop();
	}
	
	private void pushDataset(DatasetDef d){
		m_datasets.push(d);		
	}
	
	public Stack<DatasetDef> getDatasetStack(){
		return m_datasets;
	}	

	public Stack<ITicketElementContainer> getTicketElementContainerList() {
		return m_econtainers;
	}

	private void pushTicketElementContainer(ITicketElementContainer ec){
		m_econtainers.push(ec);		
	}

	private ITicketElementContainer popTicketElementContainer(){				
		return m_econtainers.pop();
	}
	
	private void pushDatasetGrouping(DatasetGroupingDef e){
		m_groups.push(e);		
	}

	private DatasetGroupingDef popDatasetGrouping(){				
		return m_groups.pop();
	}	
	
	/**
	 * Unlike the other peeks, this returns null when no grouping is open.
	 */
	public DatasetGroupingDef seeGrouping(){
		if (m_groups.empty())
			return null;
		else
			return m_groups.peek();
	}	
	
	/**
	 * A TicketElement goes only into the innermost collection container, and only if
	 * WikiParserUtils.isFriends accepts the pair; anything else is ignored. The peek requires an
	 * open container.
	 */
	private void addElement(Object e){
		if (e instanceof NullContainer)
			return;
		
		if (e instanceof TicketElement && WikiParserUtils.isFriends(m_ccontainers.peek(), (TicketElement)e))
			m_ccontainers.peek().addElement((TicketElement)e);
	}
	
	/**
	 * Adding comes before pushing so the element lands in its parent container, not in itself. An
	 * object matching several types goes onto each matching stack but onto m_elements only once.
	 * An object of none of these types changes nothing and must get no closeElement.
	 */
	public void openElement(Object e) {
		addElement(e);
		if (e instanceof ICContainer) pushCollectionContainer((ICContainer)e);
		if (e instanceof ITicketElementContainer) pushTicketElementContainer((ITicketElementContainer)e);		
		if (e instanceof DatasetGroupingDef) pushDatasetGrouping((DatasetGroupingDef)e);
		if (e instanceof TicketElement 
				|| e instanceof ICContainer 
				|| e instanceof ITicketElementContainer 
				|| e instanceof DatasetGroupingDef 
				|| e instanceof DatasetDef)
			m_elements.push(e);
		if (e instanceof DatasetDef) pushDataset((DatasetDef)e);
	}
	
	/**
	 * Undoes the latest tracked openElement by popping the same typed stacks it pushed, so opens
	 * and closes must pair in nested order.
	 */
	public void closeElement(){
		Object e = m_elements.pop();		
		if (e instanceof ICContainer) popCollectionContainer();
		if (e instanceof ITicketElementContainer) popTicketElementContainer();
		if (e instanceof DatasetGroupingDef) popDatasetGrouping();
		if (e instanceof DatasetDef) popDataset();
	}
	
	public Object getElement(){
		return m_elements.peek();
	}
	
	/**
	 * Matches by exact class name, so subclasses of classObj are not returned; the unchecked cast
	 * relies on that name match.
	 */
	@SuppressWarnings("unchecked")
	public <T extends TicketElement> ArrayList<T> elementsByClass(final Class<T> classObj){
		final ArrayList<T> list = new ArrayList<T>();
		
		DOMTreeWalker w = new DOMTreeWalker() {
            protected void elementFound(TicketElement element) {
            	if (classObj.getName().equals(element.getClass().getName()))
            		list.add((T) element);
            }
        };
        // Index 0 is the bottom of the stack, the first container opened, which acts as the tree
        // root.
        w.walk(m_ccontainers.get(0).getElementCollection());
		return list;
	}
	
	public ArrayList<ITicketMacro> elementsByMacroName(final String macroName) {
		final ArrayList<ITicketMacro> list = new ArrayList<ITicketMacro>();

		DOMTreeWalker w = new DOMTreeWalker() {
			protected void elementFound(TicketElement element) {
				if (element instanceof ITicketMacro) {
					ITicketMacro sm = (ITicketMacro) element;
					// Names compare case-insensitively, so a search for "Code" finds a macro
					// defined as "code".
					if (macroName.equalsIgnoreCase(sm.getMacroDefName())) {
						list.add(sm);
					}					
				}
			}
		};
		w.walk(m_ccontainers.get(0).getElementCollection());
		return list;
	}

	public void pushTagName(String name) {		
		m_tagNames.push(name);
	}

	/**
	 * Pops only when the name matches the top, so a mismatched close leaves the stack unchanged.
	 */
	public void popTagName(String tagName) {
		if (tagName.equals(m_tagNames.peek())) m_tagNames.pop();
	}

	public String seeTagName() {
		return m_tagNames.peek();
	}

	public Set<String> getParamKeys() {
		return m_params.keySet();
	}

}
