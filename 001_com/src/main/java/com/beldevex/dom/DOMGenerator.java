/*
 * Builds a ticket's document tree from wiki parser callbacks and checks cross-references once
 * parsing ends. beginTicket opens a TicketDef and a TicketParagraph in the shared
 * DOMGeneratorContext. Each tag or macro event then pushes its name on the context's tag-name
 * stack, stores any parameters or content there, and hands the context to the handler that
 * DOMGeneratorParams returns for that name. Start events leave the name on the stack for the
 * matching end event to pop, while single events push and pop around one call. endTicket checks
 * dataset parameters against the ticket's arg macros and aggregate fields against dataset names.
 */
package com.beldevex.dom;

import com.beldevex.document.datasets.SystemDatasetParams;
import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.TicketDef;
import com.beldevex.document.elements.TicketParagraph;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.single.TicketArgMacroDef;
import com.beldevex.dom.domgenerator.DOMGeneratorContext;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.wiki.IDebugProfiler;
import com.beldevex.wiki.IWikiParserListener;

import java.util.ArrayList;
import java.util.HashMap;

public class DOMGenerator implements IWikiParserListener {

	/**
	 * Delegates to the context, so handlers that read the validator from the context see the same
	 * instance.
	 */
	public IUserGroupValidator getUserGroupValidator() {
		return m_context.getUserGroupValidator();
	}

	public void setUserGroupValidator(IUserGroupValidator userGroupValidator) {
		m_context.setUserGroupValidator(userGroupValidator);
	}
	
	public IDebugProfiler getProfiler() {
		return m_profiler;
	}

	public void setProfiler(IDebugProfiler profiler) {
		m_profiler = profiler;
	}

	/**
	 * State shared by every callback: the opened elements, the tag-name stack, the current
	 * parameters and content, and the user group validator.
	 */
	private DOMGeneratorContext m_context = new DOMGeneratorContext();
	
	/**
	 * Optional; when null, nothing is profiled. Every callback closes its item in a finally block,
	 * so leaveItem runs even when a handler throws EWikiError.
	 */
	private IDebugProfiler m_profiler;

	
	@Override
	public void beginTicket() {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"beginTicket");
		}
		try {
			
			// Opened in this order so the paragraph sits inside the ticket and getTicket finds the
			// ticket first.
			m_context.openElement(new TicketDef());
			m_context.openElement(new TicketParagraph());
			
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}
	
	/**
	 * Only valid after beginTicket, because it relies on the TicketDef opened there being the
	 * first container.
	 */
	public TicketDef getTicket()
	{
		return (TicketDef)m_context.getCContainerList().get(0);
	}

	@Override
	public void endTicket() throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"endTicket");
		}
		try {
			
			// Every arg macro in the ticket, used to resolve dataset parameter values that refer
			// to an argument.
			ArrayList<ITicketMacro> argumentList = m_context.elementsByMacroName("arg");
			
			ArrayList<DatasetDef> datasetList = m_context.elementsByClass(DatasetDef.class);
		
			// Both value and value2 of every dataset parameter go through the same check, and the
			// first failing one aborts with EWikiError.
			for (DatasetDef d : datasetList) {
				for (DatasetParam p: d.getDatasetParams()){					
					checkDatasetParamValue(p.getValue(),argumentList);
					checkDatasetParamValue(p.getValue2(), argumentList);
				}
			}
			
			ArrayList<AggregateFieldDef> aggregates = m_context.elementsByClass(AggregateFieldDef.class);
			// An aggregate field with no dataset name passes. One that names a dataset needs a
			// DatasetDef with exactly that name: "orders" fails if the only dataset is "Orders",
			// since equals is case-sensitive.
			for (AggregateFieldDef a : aggregates) {
				String af = a.getDatasetName();
				boolean found = true;
				if (af != null){
					found = false;	
					for(DatasetDef d: datasetList){
						// found is overwritten on each pass and the loop stops at the first match,
						// so it ends true only on a match; with no datasets it stays false.
						found = d.getName().equals(a.getDatasetName());
						if (found)
							break;
					}
				}
				if (!found)
					throw new EWikiError("Can't find DatasetDef "+a.getDatasetName()+" for AggregateField "+a.getName());
			}
			
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	/**
	 * Only values starting with a colon are references; null and other values pass unchecked. For
	 * ":customerId" the id is "customerId", which is accepted if it is a system file-id parameter
	 * or equals the ID parameter of some arg macro; otherwise EWikiError is raised.
	 */
	private void checkDatasetParamValue(String value,
			ArrayList<ITicketMacro> argumentList) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"checkDatasetParamValue");
		}
		try {
			 
			if ( value== null)
				return;
			
			
			if (!value.startsWith(":"))
				return;
			
			{
				// check that the ticket has an argument with this id
				String argId = value.substring(1);
				if (SystemDatasetParams.isFileIdParam(argId))
					return;
				
				for(ITicketMacro argument:argumentList){
					if (argument.getParams().get(TicketArgMacroDef.ID).equals(argId))
						return;
				}
				 
				String error = "Wrong parameter value "+value+"\n";
				error+="There's no such argument in the ticket";
				throw new EWikiError(error);
			}
			
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onContent(String content) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onContent");
		}
		try {
			m_context.setContent(content);
			// Content is stored on the context before dispatch so the handler for the name on top
			// of the stack can read it.
			DOMGeneratorParams.getMacroParams(m_context.seeTagName()).doContent(m_context);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onEndMacro(String macro) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onEndMacro");
		}
		try {
			// The handler comes from the top of the tag-name stack rather than from the macro
			// argument, so it belongs to the macro pushed last; that name is popped only after the
			// handler has run.
			String currentTag = m_context.seeTagName();
			DOMGeneratorParams.getMacroParams(currentTag).doEndMacro(m_context);
			m_context.popTagName(currentTag);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onEndTag(String tag) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onEndTag");
		}
		try {
			// Unlike onEndMacro, the handler is looked up by the passed tag, and the same name is
			// given to popTagName.
			DOMGeneratorParams.getTagParams(tag).doEndTag(m_context);
			m_context.popTagName(tag);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onSingleMacro(String macro, HashMap<String, String> params) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onSingleMacro");
		}
		try {
			// Pushed and popped around the handler, so a single macro is on the stack only while
			// its own handler runs.
			m_context.pushTagName(macro);
			m_context.setParams(params);
			DOMGeneratorParams.getMacroParams(macro).doSingleMacro(m_context);
			m_context.popTagName(macro);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onSingleTag(String tag) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onSingleTag");
		}
		try {
			m_context.pushTagName(tag);
			DOMGeneratorParams.getTagParams(tag).doSingleTag(m_context);
			m_context.popTagName(tag);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onStartMacro(String macro, HashMap<String, String> params) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onStartMacro");
		}
		try {
			// The name stays on the stack after this returns; content and nested events see it as
			// the current tag until onEndMacro pops it.
			m_context.pushTagName(macro);
			m_context.setParams(params);
			DOMGeneratorParams.getMacroParams(macro).doStartMacro(m_context);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

	@Override
	public void onStartTag(String tag) throws EWikiError {
		Object profilerItem = null;
		if (m_profiler != null) {
			profilerItem = m_profiler.enterItem(getClass().getName(),
					"onStartTag");
		}
		try {
			// Left on the stack for onEndTag to pop.
			m_context.pushTagName(tag);
			DOMGeneratorParams.getTagParams(tag).doStartTag(m_context);
		} finally {
			if (m_profiler != null) {
				m_profiler.leaveItem(profilerItem);
			}
		}
	}

}
