/*
 * Base for user-defined macro definitions: subclasses supply a name, extra parameters and whether
 * the macro wraps content, and the class derives the rest from them. All such definitions share
 * one XML tag, so a mandatory, non-public native name parameter tells them apart; getParamDefs
 * lists it first and getInstance presets it on each new element.
 */
package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketContainerMacro;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;

import java.util.ArrayList;
import java.util.List;

public abstract class UserMacroDef implements ITicketMacroDef{
	
	/**
	 * Key of the name parameter, declared in getParamDefs and filled in getInstance.
	 */
	protected static final String MACRO_NAME = "macro_name";

	public abstract String getMacroName();

	@Override	
	public final String getName() {
		return getMacroName();
	}
	
	@Override
	public final String getXmlTag() {
		return "userMacro";
	}

	public abstract List<TicketMacroParamDef> getMacroParams();
	
	@Override
	public MacroUI getUISettings() {
		return null;
	}
	
	@Override
	public List<TicketMacroParamDef> getParamDefs() {
		// A fresh list is built on each call: the name parameter first, then the subclass's
		// parameters in their own order.
		List<TicketMacroParamDef> macroParams = new ArrayList<TicketMacroParamDef>();
		
		TicketMacroParamDef nameParam = new TicketMacroParamDef();
		nameParam.setName(MACRO_NAME);
		nameParam.setMandatory(true);
		nameParam.setPublic(false);
		nameParam.setParamType(MacroParamType.STRING);
		nameParam.setNative(true);
		
		macroParams.add(nameParam);
		// getMacroParams must not return null, since addAll throws on a null collection.
		macroParams.addAll(getMacroParams());
		
		return macroParams;
	}

	public abstract boolean isContainer();

	@Override
	public final MacroType getMacroType() {
		// isContainer also picks the element class in getInstance, so type and instance agree
		// while isContainer answers consistently.
		return isContainer() ? MacroType.CONTAINER_MACRO : MacroType.SIMPLE_MACRO;
	}

	@Override
	public final TicketElement getInstance() {
		if(isContainer()) {
			TicketContainerMacro cm = new TicketContainerMacro();
			cm.setMacroDefName(getName());
			cm.setParam(MACRO_NAME, getName());
			return cm;
		}
		else {
			TicketSimpleMacro sm = new TicketSimpleMacro();
			sm.setMacroDefName(getName());
			sm.setParam(MACRO_NAME, getName());
			return sm;			
		}
	}
}
