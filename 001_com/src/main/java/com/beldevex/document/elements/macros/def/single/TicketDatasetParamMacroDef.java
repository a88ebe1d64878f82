/*
 * Defines the "param" macro, a custom macro whose instances are new DatasetParam elements under
 * TicketElementXmlTags.DATASET_PARAM. It declares four native string parameters: a mandatory name,
 * a mandatory value, an optional value2, and cond, which defaults to "eq". The wiki options are
 * 18, and the UI settings, DOM options and allowed groups are null.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.DatasetParam;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.TicketElementXmlTags;

import java.util.ArrayList;
import java.util.List;

public class TicketDatasetParamMacroDef implements ITicketMacroDef {

    /**
     * Macro name "param"; the constants after it name the parameters built in getParamDefs.
     */
    public static String MACRO = "param";
    public static String NAME = "name";
    public static String VALUE = "value";
    public static String VALUE2 = "value2";
    public static String CONDITION = "cond";
    
    public TicketDatasetParamMacroDef() {

    }


    @Override
    public String getName() {
        return MACRO;
    }

    @Override
    public String getXmlTag() {
    	return TicketElementXmlTags.DATASET_PARAM;
    }

    @Override
    public MacroUI getUISettings() {
        return null;
    }

    @Override
    public List<TicketMacroParamDef> getParamDefs() {
    	ArrayList<TicketMacroParamDef> params = new ArrayList<TicketMacroParamDef>();
    	// Built outside a block, so p1 stays in scope for the whole method. Java forbids
    	// redeclaring it in the nested blocks, which is why the later parameters use p2 to p4.
    	TicketMacroParamDef p1 = new TicketMacroParamDef();
		p1.setName(NAME);
		p1.setMandatory(true);
		p1.setParamType(MacroParamType.STRING);
   		p1.setNative(true);
   		params.add(p1);
    	{	
    		TicketMacroParamDef p2 = new TicketMacroParamDef();
    		p2.setName(VALUE);
    		p2.setMandatory(true);
    		p2.setParamType(MacroParamType.STRING);
       		p2.setNative(true);
       		params.add(p2);
    	}
    	{
			// value2 is optional: it is not marked mandatory, unlike name and value.
			TicketMacroParamDef p3 = new TicketMacroParamDef();
			p3.setName(VALUE2);
			p3.setParamType(MacroParamType.STRING);
			p3.setNative(true);
			params.add(p3);
		}
			
		{
			TicketMacroParamDef p4 = new TicketMacroParamDef();
			p4.setName(CONDITION);
			p4.setParamType(MacroParamType.STRING);
			p4.setNative(true);
			// isDefault compares case-insensitively, so "EQ" also counts as the default, while a
			// null cond does not.
			p4.setDefaultValue("eq");
			params.add(p4);
		}
    	
		return params;
    }	
    
	@Override
	public MacroType getMacroType() {
		// Custom type; getInstance returns a DatasetParam element and not a TicketSimpleMacro.
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		final DatasetParam m = new DatasetParam();
		return m;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		return null;
	}

	@Override
	public int getWikiOptions() {
		// Returns 18, where the arg definition returns 16 and the others 0.
		return 18;
	}

	@Override
	public List<Long> getAllowedForGroups() {
		return null;
	}
}
