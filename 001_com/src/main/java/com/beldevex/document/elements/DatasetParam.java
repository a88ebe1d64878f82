/*
 * A filter parameter of a dataset macro. Its name, value, second value and condition are kept as
 * macro parameters under TicketDatasetParamMacroDef keys.
 */
package com.beldevex.document.elements;

import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.single.TicketDatasetParamMacroDef;

public class DatasetParam extends TicketSimpleMacro 
	implements ITicketMacro{
	private static final long serialVersionUID = -1084488280799035071L;
	
	public void setName(String name){
		setParam(TicketDatasetParamMacroDef.NAME, name);
	}
	
	public String getName(){
		return getParam(TicketDatasetParamMacroDef.NAME);
	}
	
	public String getValue(){
		return getParam(TicketDatasetParamMacroDef.VALUE);
	}
	
	public void setValue(String value){
		setParam(TicketDatasetParamMacroDef.VALUE, value);
	}
	
	public String getValue2(){
		return getParam(TicketDatasetParamMacroDef.VALUE2);
	}
	
	public void setValue2(String value2){
		setParam(TicketDatasetParamMacroDef.VALUE2, value2);
	}
	
	public String getCond(){
		return getParam(TicketDatasetParamMacroDef.CONDITION);
	}
	
	public void setCond(String cond){
		setParam(TicketDatasetParamMacroDef.CONDITION, cond);
	}

	@Override
	public String getMacroDefName() {
		return TicketDatasetParamMacroDef.MACRO;
	}

	{
		// Runs before any constructor body, so every new parameter starts with condition "eq"
		// until setCond changes it. This is the same string as DatasetFactoryParams.PARAM_EQ.
		setCond("eq");
	}


}
