/*
 * Collects definitions from three extension points that WebClntPlugin registers: macro categories,
 * macros and personal section tree nodes. Each method asks the server for its extension point by
 * class and walks the values of that point's extension map. It casts each instance to the matching
 * interface and gathers the instance's definition into a new list.
 */
package com.beldevex.server.plugins.webclient;

import com.evtanix.macros.IPKMacro;
import com.evtanix.macros.IPKMacroCategory;
import com.evtanix.macros.PKEPMacroCategories;
import com.evtanix.macros.PKEPMacros;
import com.evtanix.treenodes.IPKPersonalSectionTreeNode;
import com.evtanix.treenodes.PKEPPersonalSectionTreeNodes;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroCategoryDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.extensions.IPKExtension;
import com.beldevex.plugins.treenodes.PersonalSectionTreeNodeDef;
import com.beldevex.server.srvapi.IBasicServer;

import java.util.ArrayList;
import java.util.List;

public class MacrosPluginUtils {

	public static List<PKMacroCategoryDef> getMacroCategories(IBasicServer srv){
		ArrayList<PKMacroCategoryDef> list = new ArrayList<PKMacroCategoryDef>();
		PKEPMacroCategories ep = (PKEPMacroCategories) srv.getExtensionPoint(PKEPMacroCategories.class);
		// With no extensions the result is an empty list. An instance that does not implement
		// IPKMacroCategory makes this cast throw ClassCastException.
		for (IPKExtension e:ep.getExtensions().values()){
			IPKMacroCategory m = (IPKMacroCategory) e.getInstance();
			PKMacroCategoryDef def = m.getDefinition();
			list.add(def);
		}
		return list;
	}
	
	public static List<PKMacroDef> getMacros(IBasicServer srv){
		ArrayList<PKMacroDef> list = new ArrayList<PKMacroDef>();
		PKEPMacros ep = (PKEPMacros) srv.getExtensionPoint(PKEPMacros.class);
		// The list follows the iteration order of the extension map's values.
		for (IPKExtension e:ep.getExtensions().values()){
			IPKMacro m = (IPKMacro) e.getInstance();
			PKMacroDef def = m.getDefinition();
			list.add(def);
		}
		return list;
	}
	
	public static List<PersonalSectionTreeNodeDef> getPersonalTreeNodes(IBasicServer srv){
		ArrayList<PersonalSectionTreeNodeDef> list = new ArrayList<PersonalSectionTreeNodeDef>();
		PKEPPersonalSectionTreeNodes ep = (PKEPPersonalSectionTreeNodes) srv.getExtensionPoint(PKEPPersonalSectionTreeNodes.class);
		for (IPKExtension e:ep.getExtensions().values()){
			IPKPersonalSectionTreeNode m = (IPKPersonalSectionTreeNode) e.getInstance();
			// Tree nodes give their definition through getNodeDef, not getDefinition as the other
			// two kinds do.
			PersonalSectionTreeNodeDef def = m.getNodeDef();
			list.add(def);
		}
		return list;
	}
	
}
