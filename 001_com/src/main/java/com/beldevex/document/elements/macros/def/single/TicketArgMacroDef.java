/*
 * Defines the "arg" macro, a simple macro under the "arg" XML tag whose instances are new
 * TicketSimpleMacro objects named "arg". Its parameters are a mandatory native id, an optional
 * native name, and a mandatory type that is not marked native. It returns wiki options 16 and null
 * for the UI settings, DOM options and allowed groups.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketArgMacroDef implements ITicketMacroDef {

    /**
     * Used both as the definition name and as the name stamped on each instance.
     */
    public static String MACRO = "arg";
    public static String ID = "id";
    public static String TYPE = "type";
    public static String NAME = "name";
    
    public TicketArgMacroDef() {

    }

    @Override
    public String getName() {
        return MACRO;
    }

    @Override
    public String getXmlTag() {
    	return "arg";
    }

    @Override
    public MacroUI getUISettings() {
        return null;
    }

    @Override
    public List<TicketMacroParamDef> getParamDefs() {
    	ArrayList<TicketMacroParamDef> params = new ArrayList<TicketMacroParamDef>();
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(ID);
    		p1.setMandatory(true);
    		p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
       		params.add(p1);
    	}
    	{	TicketMacroParamDef p1 = new TicketMacroParamDef();
			p1.setName(NAME);
			// Explicit false; this is the field default anyway, so name is optional.
			p1.setMandatory(false);
			p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
       		params.add(p1);
    	}

    	{	
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(TYPE);
    		// Mandatory like id, but left non-native, unlike the two parameters above.
    		p1.setMandatory(true);
    		p1.setParamType(MacroParamType.STRING);
       		params.add(p1);
    	}
		return params;
    }	
    
	@Override
	public MacroType getMacroType() {
		return MacroType.SIMPLE_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		final TicketSimpleMacro m = new TicketSimpleMacro();
		// Without this the instance would carry no definition name to link it back to "arg".
		m.setMacroDefName(MACRO);
		return m;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		return null;
	}

	@Override
	public int getWikiOptions() {
		// Returns 16, where the afield, anchor and diag definitions return 0; the wiki code
		// decides what this value means.
		return 16;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}

}
