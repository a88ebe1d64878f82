/*
 * Defines the "a" macro, a simple macro stored under the "anchor" XML tag. It has two mandatory
 * parameters. The first is action, whose only allowed value is registration-dialog, mapped to a
 * message key. The second is free-text text. getInstance returns a new TicketSimpleMacro tagged
 * with this macro's name. The UI settings, DOM options and allowed groups are null, and the wiki
 * options are 0.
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

public class TicketAnchorMacroDef implements ITicketMacroDef {

    /**
     * The macro name, also stamped on each instance by getInstance.
     */
    public static String MACRO = "a";
    public static String ACTION = "action";
    public static String TEXT = "text";

    /**
     * Matches the one allowed action value put into the action parameter below.
     */
    public static String REGISTRATION_DIALOG = "registration-dialog";
    
    public TicketAnchorMacroDef() {

    }

    @Override
    public String getName() {
        return MACRO;
    }

    @Override
    public String getXmlTag() {
    	return "anchor";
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
    		// Written as a literal equal to ACTION, so changing that constant would not rename
    		// this parameter; the same holds for "text" and TEXT.
    		p1.setName("action");
    		p1.setMandatory(true);
    		p1.setParamType(MacroParamType.FROM_LIST);
    		// Key is the stored value; value is its label key. Neither parameter here is marked
    		// native, so both keep the false default.
    		p1.getAvailValues().put("registration-dialog", "mAnchorActionRegistrationDlg");
    		params.add(p1);
    	}
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName("text");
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
		// Stores "a" as the instance's definition name, tying the generic macro object to this
		// definition.
		m.setMacroDefName(MACRO);
		return m;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		return null;
	}

	@Override
	public int getWikiOptions() {
		return 0;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}


}
