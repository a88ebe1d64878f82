/*
 * Renders a simple macro either as a single custom HTML tag taken from its definition's DOM
 * options, or as macro text in braces listing its non-default parameters. The definition is looked
 * up by name in the registered macros, both when writing and when reporting the element's options.
 */
package com.beldevex.dom.dom2html.params;

import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.dom2html.DOM2HtmlParams;
import com.beldevex.dom.dom2html.IDOM2HtmlContext;

public class TicketSimpleMacroParams extends DOM2HtmlParams {

	public void doEndTag(IDOM2HtmlContext context) {
	
	}

	public void doStartTag(IDOM2HtmlContext context) {
	    TicketSimpleMacro tr = (TicketSimpleMacro)context.current();
	    ITicketMacroDef def = RegisteredMacros.byName(tr.getMacroDefName(), true);
	    
	      // With no options or no custom tag, the macro is written back as text.
	      DOMOptions options = def.getDOMOptions(tr);
          String customTag = options != null? options.getCustomHtmlTag() : null; 
	      if(customTag != null)
	          context.singleTag(customTag, options.getCustomHtmlTagParams());
	      else{
            context.append("{");
            context.append(def.getName());
            int n = 0;
            // Parameters follow the definition's order. With syntax version 0, depth "2" and style
            // "x" give {toc:depth="2"|style="x"}; with version 1 or later they give {toc depth="2"
            // style="x"}.
            for (TicketMacroParamDef pdef : def.getParamDefs()) {
                String value = (String) tr.getParams().get(pdef.getName());
                // Missing and default-valued parameters are left out, so a macro with only
                // defaults prints just {name}.
                if (value == null || pdef.isDefault(value))
                    continue;
                if (n == 0)
                    context.append(context.getWikiSyntaxVersion() < 1 ? ":" : " ");
                else
                    context.append(context.getWikiSyntaxVersion() < 1 ? "|" : " ");
                context.append(pdef.getName());
                context.append("=");
                context.append("\""+value+"\"");
                ++n;
            }
            context.append("}");
	      }
	}

	/**
	 * The options come from the macro definition's wiki options, not a fixed value.
	 */
	public int getOptions(TicketElement e) {
	    TicketSimpleMacro tr = (TicketSimpleMacro)e;
	    ITicketMacroDef def = RegisteredMacros.byName(tr.getMacroDefName(), true);
	    return def.getWikiOptions();
	}
}
