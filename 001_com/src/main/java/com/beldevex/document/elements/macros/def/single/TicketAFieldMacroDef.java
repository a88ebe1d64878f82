/*
 * Defines the "afield" macro. It is a custom macro whose instances are new AggregateFieldDef
 * elements, written under TicketElementXmlTags.AGGREGATE_FIELD_DEF. Each call to getParamDefs
 * builds six native parameters: a mandatory name, then dataset, an aggregate function picked from
 * WikiTags.TICKET_AGG_FUNCTIONS, format, id, and a boolean visible that defaults to "true". The UI
 * settings, DOM options and allowed groups are null, and the wiki options are 0.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.AggregateFieldDef;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.TicketElementXmlTags;
import com.beldevex.wiki.WikiTags;

import java.util.ArrayList;
import java.util.List;

public class TicketAFieldMacroDef implements ITicketMacroDef {

    /**
     * Parameter names, reused by getParamDefs so that definitions and lookups share the same
     * strings.
     */
    public static String MACRO = "afield";
    public static String DATASET = "dataset";
    public static String NAME = "name";
    public static String FUNC = "func";
    public static String FORMAT = "format";
    public static String VISIBLE = "visible";
    public static String ID = "id";
    
    public TicketAFieldMacroDef() {

    }

    @Override
    public String getName() {
        return MACRO;
    }

    @Override
    public String getXmlTag() {
    	return TicketElementXmlTags.AGGREGATE_FIELD_DEF;
    }

    @Override
    public MacroUI getUISettings() {
        // Null rather than a MacroUI, so callers must handle a missing UI for this macro.
        return null;
    }

    @Override
    public List<TicketMacroParamDef> getParamDefs() {
    	// Builds a new list and new parameter objects on every call, so changing the result does
    	// not affect later calls.
    	ArrayList<TicketMacroParamDef> params = new ArrayList<TicketMacroParamDef>();
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		// Since no XML field name was set first, setName also makes "name" the XML field name.
    		p1.setName(NAME);
    		p1.setMandatory(true);
    		p1.setDescriptionKey("mFieldNameDescr");
    		p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
    		params.add(p1);
    	}
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(DATASET);
    		p1.setDescriptionKey("mFieldDatasetDescr");
    		p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
       		params.add(p1);
    	}
    	{

    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(FUNC);
    		p1.setDescriptionKey("mAFieldFuncDescr");
    		p1.setParamType(MacroParamType.FROM_LIST);
    		// Each aggregate function becomes an allowed value with a null label, kept in
    		// iteration order.
    		for (String func : WikiTags.TICKET_AGG_FUNCTIONS) {
				p1.getAvailValues().put(func, null);
			}
    		p1.setNative(true);
    		params.add(p1);
    	}
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(FORMAT);
    		p1.setDescriptionKey("mFieldFormatDescr");
    		p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
       		params.add(p1);
    	}
    	{
    		TicketMacroParamDef p1 = new TicketMacroParamDef();
    		p1.setName(ID);
    		p1.setDescriptionKey("mFieldIdDescr");
    		p1.setParamType(MacroParamType.STRING);
       		p1.setNative(true);
       		params.add(p1);
    	}
		{
			TicketMacroParamDef p1 = new TicketMacroParamDef();
			p1.setName(VISIBLE);
			p1.setDescriptionKey("mFieldIdDescr");
			// Stored as the string "true". isDefault treats "1" or "TRUE" as equal to it, and any
			// other value as false.
			p1.setDefaultValue("true");
			p1.setParamType(MacroParamType.BOOLEAN);
       		p1.setNative(true);
       		params.add(p1);
		}
		return params;
    }
    

	@Override
	public MacroType getMacroType() {
		// Custom type; getInstance returns a dedicated AggregateFieldDef instead of a generic
		// simple macro.
		return MacroType.CUSTOM_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		final AggregateFieldDef m = new AggregateFieldDef();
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
		// Null rather than an empty list.
		return null;
	}


}
