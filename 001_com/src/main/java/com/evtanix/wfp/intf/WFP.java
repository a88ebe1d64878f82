/*
 * Holds the data of one workflow provider package: provider name, workflows keyed by string,
 * icons, a library script, string resource text, localizations and an active flag. addRules
 * registers an OVRuleMHV rule on an OVValidator for six of these property names. ggetCollections
 * exposes only the workflows map under KEY_WORKFLOWS. Setters store the given reference, and
 * getters return the live objects, so callers change the package state in place.
 */
package com.evtanix.wfp.intf;

import com.evtanix.wfp.validation.OVRuleMHV;
import com.evtanix.wfp.validation.OVValidator;
import com.beldevex.utils.IPropSerializabe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WFP extends WFPBase implements IPropSerializabe {
	public static void addRules(OVValidator ov){
		// The property strings here are literals that match the KEY_ constants below, so renaming
		// a constant needs this list changed as well.
		ov.addRule(WFP.class, "workflows", new OVRuleMHV());
		ov.addRule(WFP.class, "icons", new OVRuleMHV());
		ov.addRule(WFP.class, "providerName", new OVRuleMHV());
		ov.addRule(WFP.class, "library", new OVRuleMHV());
		ov.addRule(WFP.class, "stringResources", new OVRuleMHV());
		ov.addRule(WFP.class, "localizations", new OVRuleMHV());
	}
	private String m_providerName;
	public void setProviderName(String providerName) {
		m_providerName = providerName;
	}
	public String getProviderName() {
		return m_providerName;
	}

	public static final String KEY_WORKFLOWS = "workflows";
	/**
	 * Collection and script fields start as empty non-null objects, so a fresh instance returns no
	 * null until a setter passes one in.
	 */
	private Map<String, WFPWorkflow> m_workflows = new HashMap<String, WFPWorkflow>();
	
	public static final String KEY_ICONS = "icons";
	private Map<String, String> m_icons = new HashMap<String, String>();

	public static final String KEY_LIBRARY = "library";
	private WFPScript m_library = new WFPScript();
	
	public static final String KEY_STRING_RESOURCES = "stringResources";
	private String m_stringResources = "";

	public static final String KEY_LOCALIZATIONS = "localizations";
	private List<WFPLocalization> m_localizations = new ArrayList<WFPLocalization>();

	/**
	 * Defaults to false and is not covered by any validation rule or key constant.
	 */
	private boolean m_isActive;

	@Override
	public Map<String, Map> ggetCollections() {
		// A new outer map is built on each call, but it holds the same workflows map object, so
		// edits through it change this package; icons and localizations are not included.
		Map<String, Map> ret = new HashMap<String, Map>();
		ret.put(KEY_WORKFLOWS, m_workflows);
		return ret;
	}

	public void setWorkflows(Map<String, WFPWorkflow> workflows) {
		// No null check, so a null argument makes getWorkflows and ggetCollections hand out null.
		m_workflows = workflows;
	}

	public Map<String, WFPWorkflow> getWorkflows() {
		return m_workflows;
	}

	public void setIcons(Map<String, String> icons) {
		this.m_icons = icons;
	}

	public Map<String, String> getIcons() {
		return m_icons;
	}

	public void setLibrary(WFPScript script) {
		this.m_library = script;
	}

	public WFPScript getLibrary() {
		return m_library;
	}

	public void setStringResources(String stringRes) {
		this.m_stringResources = stringRes;
	}

	public String getStringResources() {
		return m_stringResources;
	}

	public void setLocalizations(List<WFPLocalization> m_localizations) {
		this.m_localizations = m_localizations;
	}

	public List<WFPLocalization> getLocalizations() {
		return m_localizations;
	}
	
	public void ssetActive(boolean b) {
		m_isActive = b;
	}
	
	public boolean iisActive() {
		return m_isActive;
	}
}
