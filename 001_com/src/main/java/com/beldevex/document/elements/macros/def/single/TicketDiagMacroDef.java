/*
 * Defines the "diag" macro, a simple macro under the "diag" XML tag whose instances are new
 * TicketSimpleMacro objects named "diag". getUISettings builds a MacroUI on each call, with the
 * Reporting category, name and description keys and an icon. The parameters are a mandatory data
 * string plus optional options, width, height and style. Width and height default to "300px", and
 * none of the five is marked native. The DOM options and allowed groups are null, and the wiki
 * options are 0.
 */
package com.beldevex.document.elements.macros.def.single;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.category.Reporting;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroParamType;
import com.beldevex.document.elements.macros.def.intf.MacroType;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;

import java.util.ArrayList;
import java.util.List;

public class TicketDiagMacroDef implements ITicketMacroDef {
    /**
     * Used as the definition name, the XML tag value and the name stamped on instances.
     */
    public static String MACRO = "diag";
    public static String DATA = "data";
    public static String OPTIONS = "options";
    public static String WIDTH = "width";
    public static String HEIGHT = "height";
    public static String STYLE = "style";
    
    public TicketDiagMacroDef() {

    }

    @Override
    public String getName() {
        return MACRO;
    }

    @Override
    public String getXmlTag() {
    	return "diag";
    }

    @Override
    public MacroUI getUISettings() {
    	// A new MacroUI each call, so callers may change it freely; customSettingsFirst keeps its
    	// false default.
    	MacroUI ui = new MacroUI();
    	// The category is the key constant from the Reporting category class, not a literal.
    	ui.setCategoryKey(Reporting.KEY);
    	// Explicit false, which is the same as the field's default.
    	ui.setCustomSettingsAdded(false);
    	ui.setDescriptionKey("mDiagDescr");
    	ui.setNameKey("mDiagName");
    	// Null resource id, with a file name carrying a %skin% placeholder left for whoever loads
    	// it. The two-argument constructor sets the sequence to 0.
    	ui.setIcon(new WebContentFile(null, "%skin%/macro/diag.jpg"));
        return ui;
    }

    @Override
    public List<TicketMacroParamDef> getParamDefs() {
    	// Every call builds new parameter objects in the same order: data, options, width, height,
    	// style.
    	ArrayList<TicketMacroParamDef> params = new ArrayList<TicketMacroParamDef>();
    	{
	    	TicketMacroParamDef p1 = new TicketMacroParamDef();
			p1.setName(DATA);
			p1.setMandatory(true);
			p1.setDescriptionKey("mDiagDataDescr");
			p1.setParamType(MacroParamType.STRING);
	   		params.add(p1);
    	}
    	{	
    		TicketMacroParamDef p2 = new TicketMacroParamDef();
    		p2.setName(OPTIONS);
    		p2.setDescriptionKey("mDiagOptionsDescr");
    		p2.setParamType(MacroParamType.STRING);
       		params.add(p2);
    	}
    	{
			TicketMacroParamDef p3 = new TicketMacroParamDef();
			p3.setName(WIDTH);
			p3.setDescriptionKey("mDiagWidthDescr");
			p3.setParamType(MacroParamType.STRING);
			// Default "300px". isDefault compares case-insensitively, so "300PX" matches but "300"
			// does not.
			p3.setDefaultValue("300px");
			params.add(p3);
		}
			
		{
			TicketMacroParamDef p4 = new TicketMacroParamDef();
			p4.setName(HEIGHT);
			p4.setDescriptionKey("mDiagHeightDescr");
			p4.setParamType(MacroParamType.STRING);
			p4.setDefaultValue("300px");
			params.add(p4);
		}
		
		{	
			// Style has neither a default nor a mandatory flag, so isDefault is true only for a
			// null value.
			TicketMacroParamDef p5 = new TicketMacroParamDef();
			p5.setName(STYLE);
			p5.setDescriptionKey("mDiagStyleDescr");
			p5.setParamType(MacroParamType.STRING);
			params.add(p5);
		}
			
    	
		return params;
    }	
    
	@Override
	public MacroType getMacroType() {
		// Simple type; it operates through its params, as MacroType describes.
		return MacroType.SIMPLE_MACRO;
	}

	@Override
	public TicketElement getInstance() {
		final TicketSimpleMacro m = new TicketSimpleMacro();
		m.setMacroDefName(MACRO);
		return m;
	}

	@Override
	public DOMOptions getDOMOptions(ITicketMacro instance) {
		// No DOM options for any instance; the instance argument is ignored.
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
