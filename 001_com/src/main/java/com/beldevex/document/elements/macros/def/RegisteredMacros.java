/*
 * Holds a process-wide, static registry of macro definitions and macro categories, filled lazily
 * from a pluggable installer. Reads go through getMacroList or getCategories, which ask the
 * installer only while the current map is empty; setInstaller empties both maps so the next read
 * loads from the new installer. Definitions are keyed by lower-case name, which put and byName
 * both rely on, and byXmlTagName scans them by tag. getSystemMacros and getSystemCategories build
 * the built-in sets that SystemMacrosInstaller turns into maps.
 */
package com.beldevex.document.elements.macros.def;

import com.beldevex.document.elements.macros.def.category.Formatting;
import com.beldevex.document.elements.macros.def.category.Html;
import com.beldevex.document.elements.macros.def.category.Reporting;
import com.beldevex.document.elements.macros.def.container.TicketAlignMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketCloakMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketCodeMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketDatasetMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketJsonMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketQuoteMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketSectionColumnMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketSectionMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketTableMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketTableRowMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketTdMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketTextColorMacroDef;
import com.beldevex.document.elements.macros.def.container.TicketThMacroDef;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroCategory;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketAFieldMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketAnchorMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketArgMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketDatasetParamMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketDiagMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketFieldMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketHtmlIFrameMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketHtmlIncludeMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketRenderParamMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketReportLinkMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketReportMacroDef;
import com.beldevex.document.elements.macros.def.single.TicketTranslateMacroDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class RegisteredMacros {

	/**
	 * Source used to fill the maps on first read; while null, the maps are filled only through
	 * put.
	 */
	private static IMacrosInstaller m_installer;

	private static HashMap<String,ITicketMacroDef> m_list = new HashMap<String,ITicketMacroDef>();
	private static LinkedHashMap<String, ITicketMacroCategory> m_categories = new LinkedHashMap<String, ITicketMacroCategory>();
	private static final long serialVersionUID = -4887615926895973060L;
	
	public static IMacrosInstaller getInstaller() {
		return m_installer;
	}

	/**
	 * Clearing first makes the next getMacroList or getCategories call load from the new installer
	 * instead of keeping the old sets.
	 */
	public static void setInstaller(IMacrosInstaller installer) {
		m_list.clear();
		m_categories.clear();
		m_installer = installer;
	}

	public static HashMap<String, ITicketMacroDef> getMacroList() {
		// The installer's map replaces the field and becomes the live registry, so later put calls
		// add to it. An installer that returns an empty map is asked again on each call.
		if(m_list.size()==0 && m_installer!=null)
			m_list = m_installer.getMacros();
		return m_list;
	}

	public static LinkedHashMap<String, ITicketMacroCategory> getCategories() {
		// Same lazy load as getMacroList; the LinkedHashMap keeps the installer's category order.
		if(m_categories.size()==0 && m_installer!=null)
			m_categories = m_installer.getCategories();
		return m_categories;
	}

	/**
	 * Loads the installed defs first, so adding a def never stops the installer's set from
	 * loading. The key is getName in lower case, as byName looks it up.
	 */
	public static void put(ITicketMacroDef macro){
		getMacroList().put(macro.getName().toLowerCase(), macro);
	}
	
	public static ITicketMacroDef byName(String name, boolean raiseInNotRegistered){
		// Lookup is case-insensitive because keys are stored in lower case, so "Quote" and "quote"
		// find the same entry. With the flag false, an unknown name returns null instead of
		// throwing.
		assert name!=null;
		ITicketMacroDef macro = RegisteredMacros.getMacroList().get(name.toLowerCase());
		if (macro == null && raiseInNotRegistered)
			throw new RuntimeException("Macro "+"{"+name+"}" +" not registered");
		return macro;
	}
	
	public static ITicketMacroDef byXmlTagName(String tagName){
		
		if(null==tagName)
			return null;
		
		// Linear scan that skips PKMacroDef entries and returns the first def whose tag matches
		// ignoring case. HashMap order is unspecified, so if two defs share a tag, either may be
		// returned.
		for(ITicketMacroDef def : getMacroList().values())
		{
			if(def instanceof PKMacroDef)
				continue;
			if(tagName.equalsIgnoreCase(def.getXmlTag()))
				return def;
		}
		
		return null;
	}

	public static List<ITicketMacroCategory> getSystemCategories() {
		// Builds new instances on each call; this order is the one SystemMacrosInstaller keeps in
		// its LinkedHashMap.
		List<ITicketMacroCategory> system = new ArrayList<ITicketMacroCategory>();
		system.add(new Formatting());
		system.add(new Reporting());
		system.add(new Html());
		return system;
	}


	public static List<ITicketMacroDef> getSystemMacros() {
		// Returns 25 newly built definitions on each call, separate objects from those already
		// held in the registry.
		List<ITicketMacroDef> system = new ArrayList<ITicketMacroDef>();
		
		system.add(new TicketAnchorMacroDef());
		system.add(new TicketDiagMacroDef());
		system.add(new TicketTranslateMacroDef());
		system.add(new TicketHtmlIncludeMacroDef());
		system.add(new TicketHtmlIFrameMacroDef());
		system.add(new TicketRenderParamMacroDef());
		system.add(new TicketArgMacroDef());
		system.add(new TicketFieldMacroDef());
		system.add(new TicketAFieldMacroDef());
		system.add(new TicketDatasetParamMacroDef());
		system.add(new TicketReportMacroDef());
		system.add(new TicketReportLinkMacroDef());
		
		system.add(new TicketCloakMacroDef());
		system.add(new TicketAlignMacroDef());
		system.add(new TicketTableMacroDef());
		system.add(new TicketTableRowMacroDef());
		system.add(new TicketTdMacroDef());
		system.add(new TicketThMacroDef());
		system.add(new TicketSectionMacroDef());
		system.add(new TicketSectionColumnMacroDef());
		system.add(new TicketQuoteMacroDef());
		system.add(new TicketTextColorMacroDef());
		system.add(new TicketCodeMacroDef());
		system.add(new TicketJsonMacroDef());
		system.add(new TicketDatasetMacroDef());
		
		
		return system;
	}


	/**
	 * Supplies the initial maps; byName finds only definitions stored under lower-case keys.
	 */
	public static interface IMacrosInstaller {
		HashMap<String, ITicketMacroDef> getMacros();
		LinkedHashMap<String, ITicketMacroCategory> getCategories();
	}
	
}
