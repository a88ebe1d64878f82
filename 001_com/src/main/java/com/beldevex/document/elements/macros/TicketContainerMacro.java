/*
 * A container element that also acts as a macro instance: it stores the name of its macro
 * definition and a map of string parameters, and gets an id from TicketUtils when constructed.
 * getParam looks the definition up in RegisteredMacros to apply defaults, while getBooleanParam
 * reads only the stored map.
 */
package com.beldevex.document.elements.macros;

import com.beldevex.document.TicketUtils;
import com.beldevex.document.elements.TicketContainer;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;

import java.util.HashMap;

public class TicketContainerMacro extends TicketContainer implements ITicketMacro {
	
	private static final long serialVersionUID = -6210941631867152354L;
	
	public String getInternalId() {
		return m_internalId;
	}


	private String m_internalId;
	private HashMap<String, String> m_params = new HashMap<String, String>();
	private String m_macroDefName;
	
	public TicketContainerMacro(){
		super();
		m_internalId = TicketUtils.generateId(this);
	}
	
	
	public HashMap<String,String> getParams(){
		return m_params;
	}

	public void setParams(HashMap<String, String> params) {
		m_params = params;
	}

	/**
	 * The macro definition name must be set and known to RegisteredMacros, or byName throws. Only
	 * names the definition declares are returned. A stored value under an undeclared name still
	 * gives null, and a declared name with no stored value gives that parameter's default.
	 */
	public String getParam(String name) {
		ITicketMacroDef macro = RegisteredMacros.byName(getMacroDefName(),true);
		String value = null;
		for(TicketMacroParamDef pDef : macro.getParamDefs())
		{
			if( name.equals(pDef.getName())){
				value = m_params.get(name);
				if(null == value && pDef.getDefaultValue()!=null)
					value=pDef.getDefaultValue();
				break;							
			}
		}
		
		return value;
	}

	public boolean getBooleanParam(String name) {

		return "1".equals(m_params.get(name)) || "true".equalsIgnoreCase(m_params.get(name));
	}

	public void setParam(String name, String value) {
		m_params.put(name, value);
	}

	public String getMacroDefName() {
		return m_macroDefName;
	}

	public void setMacroDefName(String macroDefName) {
		m_macroDefName = macroDefName;
	}

}
