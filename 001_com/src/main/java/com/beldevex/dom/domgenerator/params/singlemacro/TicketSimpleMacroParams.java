/*
 * Builds a generic macro element from its definition: it checks group permission, copies the
 * declared parameters from the context into the element, then opens and closes it. Only parameters
 * named in the definition are copied, so any other macro parameters are dropped.
 */
package com.beldevex.dom.domgenerator.params.singlemacro;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.List;

public class TicketSimpleMacroParams extends DOMGeneratorParams 
{
	ITicketMacroDef m_macroDef;
	
	public TicketSimpleMacroParams(ITicketMacroDef macroDef) {
		m_macroDef = macroDef;
	}	
	
	@Override
	public void doSingleMacro(IDOMGeneratorContext context) throws EWikiError {
		TicketElement element = m_macroDef.getInstance();
		
		// The assertion is checked only when assertions are enabled, and the casts below rely on
		// it.
		assert element instanceof ITicketMacro;
		
		List<Long> groups = m_macroDef.getAllowedForGroups();
		// The check runs only when the definition lists groups and a validator exists; the user
		// then needs membership in at least one of them.
		if (groups!=null && groups.size()>0 && context.getUserGroupValidator()!=null) {
			boolean allowed = false;
			for(Long groupId: groups) {
				if (context.getUserGroupValidator().isUserBelongsToGroup(groupId)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				throw new EWikiError("No permissions to insert macro \"" + m_macroDef.getName() + "\"");
			}
		}

		for (TicketMacroParamDef pDef: m_macroDef.getParamDefs()) {
			String pName = pDef.getName();
			String pValue = context.getParam(pName);
			if (pValue==null && pDef.isMandatory()) {				
				throw new EWikiError("Missing mandatory parameter \""
						+ pName
						+ "\" for macro {"
						+ m_macroDef.getName()
						+ "}");
			}
			if (pValue != null) {
				((ITicketMacro)element).getParams().put(pName, pValue);
			}
		}
		context.openElement(element);
		context.closeElement();
	}

}
