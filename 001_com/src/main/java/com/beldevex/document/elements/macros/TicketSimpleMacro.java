/*
 * A leaf element that acts as a macro instance, holding its definition name and string parameters
 * as TicketContainerMacro does, with defaults resolved through RegisteredMacros.
 */
package com.beldevex.document.elements.macros;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;

import java.io.Serializable;
import java.util.HashMap;

public class TicketSimpleMacro extends TicketElement implements ITicketMacro, Serializable{
	private static final long serialVersionUID = 1213986451987353464L;
	private HashMap<String,String> m_params = new HashMap<String, String>();
	private String m_macroDefName;
	
	public String getMacroDefName() {
		return m_macroDefName;
	}
	public void setMacroDefName(String macroDefName) {
		m_macroDefName = macroDefName;
	}
	

	public HashMap<String,String> getParams(){
		return m_params;
	}
	
	/**
	 * Reads the stored map only, so definition defaults are not applied. "1", or "true" in any
	 * case, gives true, and a missing value gives false.
	 */
	public boolean getBooleanParam(String name) {

		return "1".equals(m_params.get(name)) || "true".equalsIgnoreCase(m_params.get(name));
	}
	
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

	public void setParam(String name, String value) {
		m_params.put(name, value);		
	}


	/**
	 * Keeps the given map itself, so later setParam calls write into the caller's map.
	 */
	public void setParams(HashMap<String, String> params) {
		this.m_params = params;
	}
	
}
