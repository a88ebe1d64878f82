/*
 * Opens the element of a registered container macro after three checks on the generator context:
 * the user's group permissions, the kind of container the macro sits in, and its mandatory
 * parameters. Any failed check throws EWikiError before the element is opened, so nothing is added
 * to the tree. The parent check looks at the top of the context's container stack and accepts
 * either a macro whose definition name is listed or one of the dataset parts named in the macro's
 * DOM options.
 */
package com.beldevex.dom.domgenerator.params.containermacro;

import com.beldevex.document.elements.DatasetDef;
import com.beldevex.document.elements.DatasetGroupingDef;
import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.elements.ICContainer;
import com.beldevex.document.elements.TicketDatasetBody;
import com.beldevex.document.elements.TicketElement;
import com.beldevex.document.elements.macros.def.RegisteredMacros;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.dom.DOMOptions;
import com.beldevex.dom.EWikiError;
import com.beldevex.dom.domgenerator.DOMGeneratorParams;
import com.beldevex.dom.domgenerator.IDOMGeneratorContext;

import java.util.List;

public class TicketContainerMacroParams extends DOMGeneratorParams {

    /**
     * Definition this instance was built for; supplies the element instance, the allowed groups
     * and the parameter definitions.
     */
    ITicketMacroDef m_macroDef;

    public TicketContainerMacroParams(ITicketMacroDef macroDef) {
        m_macroDef = macroDef; 
    }

    /**
     * Maps dataset-part containers to the names used in allowed-parent lists: DatasetDef to
     * "dataset", TicketDatasetBody to "dbody", DatasetGroupingDef to "group-by", HeaderDef to
     * "header", FooterDef to "footer"; any other container gives false.
     */
    private boolean allowedDatasetParent (ICContainer c, List<String> allowedParentMacros) {
        if (c instanceof DatasetDef && allowedParentMacros.contains("dataset"))
            return true;
        else if (c instanceof TicketDatasetBody && allowedParentMacros.contains("dbody"))
            return true;
        else if (c instanceof DatasetGroupingDef && allowedParentMacros.contains("group-by"))
            return true;
        else if (c instanceof HeaderDef && allowedParentMacros.contains("header"))
            return true;
        else if (c instanceof FooterDef && allowedParentMacros.contains("footer"))
            return true;
        return false;
    }

    @Override
    public void doStartMacro(IDOMGeneratorContext context) throws EWikiError {
        TicketElement element = m_macroDef.getInstance();
        assert element instanceof ITicketMacro;
        ITicketMacro macro = (ITicketMacro)element;

        // DOM options come from the registered definition looked up by the new instance's macro
        // definition name, not from m_macroDef directly.
        ITicketMacroDef macroDef = RegisteredMacros.byName(macro.getMacroDefName(), true);

        List<Long> groups = m_macroDef.getAllowedForGroups();
        // Checked only when the definition lists groups and the context has a validator;
        // membership in any one listed group is enough.
        if (groups != null && groups.size() > 0 && context.getUserGroupValidator() != null){
            boolean allowed = false;
            for (Long groupId : groups) {
                if (context.getUserGroupValidator().isUserBelongsToGroup(groupId)){
                    allowed = true;
                    break;
                }
            }
            if (!allowed)
                throw new EWikiError("No permissions to insert macro \""+m_macroDef.getName()+"\"");
        }
        DOMOptions options = macroDef.getDOMOptions(macro);
        // No DOM options or no allowed-parent list means the macro may appear anywhere.
        if (options != null && options.getAllowedParentMacros() != null) {
            List<String> allowedParentMacros = options.getAllowedParentMacros();
            ICContainer c = (ICContainer)context.getCContainerList().peek();
            if (c instanceof ITicketMacro) {
                ITicketMacro parentMacro = (ITicketMacro)c;
                if (!allowedParentMacros.contains(parentMacro.getMacroDefName())) {
                    throw new EWikiError("Macro [" + macro.getMacroDefName() + "] can only appear inside " + allowedParentMacros.toString());
                }
            } else if (c instanceof ICContainer) {
            	if (!allowedDatasetParent(c, allowedParentMacros))
            		throw new EWikiError("Macro [" + macro.getMacroDefName() + "] can only appear inside " + allowedParentMacros.toString());
            } else 
                throw new EWikiError("Macro [" + macro.getMacroDefName() + "] can only appear inside " + allowedParentMacros.toString());
        }

        // Absent optional parameters are left out of the macro's parameter map rather than stored
        // as null.
        for(TicketMacroParamDef pDef : m_macroDef.getParamDefs()) {
            String pName = pDef.getName();
            String pValue = context.getParam(pName);
            if (pValue == null && pDef.isMandatory()) {
                throw new EWikiError(
                        "Missing mandatory parameter \"" + pName + "\" for macro {" + m_macroDef.getName()
                        +"}");
            }
            if (pValue != null)
                macro.getParams().put(pName,  pValue);
        }
        context.openElement(element);
    }


}
