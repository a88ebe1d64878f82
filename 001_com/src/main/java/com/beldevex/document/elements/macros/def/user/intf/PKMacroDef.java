package com.beldevex.document.elements.macros.def.user.intf;

import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacroDef;
import com.beldevex.document.elements.macros.def.intf.MacroUI;
import com.beldevex.document.elements.macros.def.intf.TicketMacroParamDef;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.dom.DOMOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The macro definition that access to pk feature OR the result of project activities 
 */
public abstract class PKMacroDef  implements Serializable, ITicketMacroDef {
	
	private static final long serialVersionUID = 1L;
	
	private String m_extentionClassName;
	private String m_macroName;
	private int m_wikiOptions;
	
	private List<PKMacroParamDef> m_paramDefs = new ArrayList<PKMacroParamDef>();	
	private PKMacroUI m_UISettings;
	private List<WebContentFile> m_requireJsFiles = new ArrayList<WebContentFile>();
	private List<Long> m_allowedForUserGroups = new ArrayList<Long>();
	/**
	 * Built once from m_paramDefs by getParamDefs and never reset, so a later setMacroParamDefs
	 * call or change to that list does not show up here. Not serialized (its element type is not
	 * serializable); the receiver builds it again.
	 */
	private transient ArrayList<TicketMacroParamDef> m_params;
	/**
	 * Built once from m_UISettings by getUISettings; a later setMacroUISettings call does not
	 * change it. Not serialized; the receiver builds it again.
	 */
	private transient MacroUI m_ui;
	private ArrayList<String> m_datasetFields; // For Table And Container Macroses
	
	/**
	 * Same rule as in the category definition: a null class name gives null and a name without a
	 * dot gives "?".
	 */
	public final String getPackageName(){
		if(m_extentionClassName==null)
			return null;
		int i = m_extentionClassName.lastIndexOf('.');
		if(i>-1)
			return m_extentionClassName.substring(0, i);
		else
			return "?";		
	}
	public String getExtentionClassName() {
		return m_extentionClassName;
	}
	public void setExtentionClassName(String extentionClassName) {
		this.m_extentionClassName = extentionClassName;
	}
	public List<WebContentFile> getRequireJsFiles() {
		return m_requireJsFiles;
	}
	public void setRequireJsFiles(List<WebContentFile> requireJsFiles) {
		this.m_requireJsFiles = requireJsFiles;
	}

	/**
	 * @param name The name of macro
	 */
	public void setMacroName(String name){
		m_macroName = name;
	}
	
	@Override
	public final DOMOptions getDOMOptions(ITicketMacro instance){
		// Always null for these definitions, so callers must handle a null result.
		return null;
	}
	
	/**
	 * @return The name of macro
	 */
	public String getMacroName() {
		return m_macroName;
	}
	
	@Override
	public final java.util.List<TicketMacroParamDef> getParamDefs() {
		// If the param defs were set to null before the first call, this returns null rather than
		// an empty list.
		if(m_params==null && m_paramDefs!=null){
			m_params = new ArrayList<TicketMacroParamDef>();
			for (PKMacroParamDef up : m_paramDefs) {
				TicketMacroParamDef p = new TicketMacroParamDef();
				p.setAvailValues(up.getAvailValues());
				p.setDefaultValue(up.getDefaultValue());
				p.setDescriptionKey(up.getDescriptionKey());
				p.setMandatory(up.isMandatory());
				p.setName(up.getName());
				p.setNative(false);
				p.setParamType(up.getParamType());
				p.setPublic(up.isPublic());
				m_params.add(p);
			}
		}
		return m_params;
	}

	public void setMacroParamDefs(List<PKMacroParamDef> paramDefs) {
		m_paramDefs = paramDefs;
	}


	@Override
	public MacroUI getUISettings() {
		// Returns null while no UI settings are set; once built, the copy stays even if the
		// settings change later.
		if(m_ui==null && m_UISettings!=null){
			 m_ui = new MacroUI();
			 m_ui.setCategoryKey(m_UISettings.getCategoryKey());
			 m_ui.setDescriptionKey(m_UISettings.getDescriptionKey());
			 m_ui.setIcon(m_UISettings.getIcon());
			 m_ui.setNameKey(m_UISettings.getNameKey());
		}
		return m_ui;
	}
	public List<PKMacroParamDef> getMacroParamDefs() {
		return m_paramDefs;
	}
	/**
	 * @return The UI settings of macro
	 *
	 */
	public PKMacroUI getMacroUISettings() {
		return m_UISettings;
	}
	/**
	 * @param uISettings - UI setting to set in macro
	 */
	public void setMacroUISettings(PKMacroUI uISettings) {
		m_UISettings = uISettings;
	}

	/**
	 * @return the m_wikiOptions
	 */
	@Override
	public int getWikiOptions() {
		return m_wikiOptions;
	}

	/**
	 * @param m_wikiOptions the m_wikiOptions to set
	 */
	public void setWikiOptions(int m_wikiOptions) {
		this.m_wikiOptions = m_wikiOptions;
	}
	
	@Override
	public final String getName() {
		// Final and delegating, so the name used by macro instances always equals the macro name.
		return getMacroName();
	}
	
	@Override
	public List<Long> getAllowedForGroups() {
		return this.m_allowedForUserGroups;
	}
	
	public void setAllowedForUserGroups(List<Long> group){
		this.m_allowedForUserGroups = group;		
	}
	
	public ArrayList<String> getDatasetFields() {
		return m_datasetFields;
	}
	/**
	 * Set the dataset fields for table or container macro 
	 */
	public void setDatasetFields(ArrayList<String> datasetFields) {
		m_datasetFields = datasetFields;
	}
}
