/*
 * Carries the data a client receives when a session is opened: session identity, the user's
 * profile and locale, license limits, server build details, and plugin-supplied definitions for
 * macros, personal tree nodes and project templates. It implements GWT's IsSerializable, so every
 * field travels over RPC and must stay a serializable type. Each field has one getter and one
 * setter and nothing else, so whoever builds the response decides which fields get values.
 * Collections, the locale and the license flag start with defaults, so a client reading an
 * unfilled response gets empty containers instead of null. The other object and boxed fields start
 * as null.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroCategoryDef;
import com.beldevex.document.elements.macros.def.user.intf.PKMacroDef;
import com.beldevex.plugins.projecttemplates.PKProjectTemplateDef;
import com.beldevex.plugins.treenodes.PersonalSectionTreeNodeDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GwtOpenSessionResponse implements IsSerializable{
	private boolean m_signupAllowed;
	private boolean m_limited;
	private String m_sessionId;
	/**
	 * Boxed rather than primitive, so null can mean no previous visit is known, unlike the
	 * primitive longs here, which default to 0.
	 */
	private Long m_lastVisit;
	private String m_version;
	private long m_buildDate;
	private String m_owner;
	private long m_expireDate;
	private String m_signature;
	private long m_userUpdateTime;
	/**
	 * Created eagerly, so getUserLocale returns an empty locale object rather than null unless
	 * setUserLocale is passed null.
	 */
	private GwtUserLocale m_userLocale = new GwtUserLocale();
	private boolean m_admin;
	private String m_userName;
	private Long m_userId;
	private boolean m_projectsSectionVisible;
	private String m_serverName;
	/**
	 * The getter returns this live map, not a copy, so a caller that puts entries into it changes
	 * the response itself.
	 */
	private HashMap<String, String> m_userSettings = new HashMap<String, String>();
	private String m_userEmail;
	private String m_licenseServerURL;
	private int m_workflowsAllowed;
	private int m_usersAllowed;
	/**
	 * Starts as true, so a response whose builder never calls setValidLicense reports a valid
	 * license; the two int limits below it default to 0 instead.
	 */
	private boolean m_validLicense=true;
	/**
	 * Keyed by string; an empty map is sent when no datasets are added.
	 */
	private HashMap<String, DatasetMetadata> m_datasets = new HashMap<String, DatasetMetadata>();
	private String m_googleApiServiceEmail;


	private String m_oauthProviderName;
	/**
	 * Unlike the lists around it, this array has no initial value and stays null until
	 * setCustomizedFiles is called.
	 */
	private String[] m_customizedFiles;
	/**
	 * These four plugin lists start empty and are returned by reference, so builders can either
	 * add to them in place or swap them through the setters.
	 */
	private List<PKMacroDef> m_pluginMacros = new ArrayList<PKMacroDef>();
	private List<PKMacroCategoryDef> m_pluginMacroCategories = new ArrayList<PKMacroCategoryDef>();
	private List<PersonalSectionTreeNodeDef> m_personalTreeNodes = new ArrayList<PersonalSectionTreeNodeDef>();
	private List<PKProjectTemplateDef> m_projectTemplates = new ArrayList<PKProjectTemplateDef>();
	
	public boolean isSignupAllowed() {
		return m_signupAllowed;
	}

	public void setSignupAllowed(boolean allowed) {
		m_signupAllowed = allowed;
	}
	
	public long getUserUpdateTime() {
		return m_userUpdateTime;
	}
	public void setUserUpdateTime(long userUpdateTime) {
		m_userUpdateTime = userUpdateTime;
	}

	public String getUserEmail() {
		return m_userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.m_userEmail = userEmail;
	}

	public String getLicenseServerURL() {
		return m_licenseServerURL;
	}

	public void setLicenseServerURL(String licenseServerURL) {
		this.m_licenseServerURL = licenseServerURL;
	}

	public int getWorkflowsAllowed() {
		return m_workflowsAllowed;
	}

	public void setWorkflowsAllowed(int workflowsAlowed) {
		this.m_workflowsAllowed = workflowsAlowed;
	}
	
	public int getUsersAllowed() {
		return m_usersAllowed;
	}

	public void setUsersAllowed(int usersAlowed) {
		this.m_usersAllowed = usersAlowed;
	}

	
	public boolean isValidLicense() {
		return m_validLicense;
	}

	public void setValidLicense(boolean validLicense) {
		this.m_validLicense = validLicense;
	}

	/**
	 * The declared type is HashMap, not Map, so a replacement passed to setDatasets must be a
	 * HashMap.
	 */
	public HashMap<String, DatasetMetadata> getDatasets() {
		return m_datasets;
	}

	public void setDatasets(HashMap<String, DatasetMetadata> datasets) {
		this.m_datasets = datasets;
	}

	public String getOauthProviderName() {
		return m_oauthProviderName;
	}

	public void setOauthProviderName(String oauthProviderName) {
		this.m_oauthProviderName = oauthProviderName;
	}

	public List<PKProjectTemplateDef> getProjectTemplates() {
		return m_projectTemplates;
	}

	public void setProjectTemplates(List<PKProjectTemplateDef> projectTemplates) {
		this.m_projectTemplates = projectTemplates;
	}

	public String getGoogleApiServiceEmail() {
		return m_googleApiServiceEmail;
	}

	public void setGoogleApiServiceEmail(String googleApiServiceEmail) {
		this.m_googleApiServiceEmail = googleApiServiceEmail;
	}

	public List<PersonalSectionTreeNodeDef> getPersonalTreeNodes() {
		return m_personalTreeNodes;
	}

	public void setPersonalTreeNodes(List<PersonalSectionTreeNodeDef> personalTreeNodes) {
		this.m_personalTreeNodes = personalTreeNodes;
	}

	public List<PKMacroCategoryDef> getPluginMacroCategories() {
		return m_pluginMacroCategories;
	}

	public void setPluginMacroCategories(List<PKMacroCategoryDef> pluginMacroCategories) {
		this.m_pluginMacroCategories = pluginMacroCategories;
	}

	public List<PKMacroDef> getPluginMacros() {
		return m_pluginMacros;
	}

	public void setPluginMacros(List<PKMacroDef> pluginMacros) {
		this.m_pluginMacros = pluginMacros;
	}

	public String[] getCustomizedFiles() {
		return m_customizedFiles;
	}
	public void setCustomizedFiles(String[] files) {
		m_customizedFiles = files;
	}

	public long getExpireDate() {
		return m_expireDate;
	}

	public void setExpireDate(long expireDate) {
		m_expireDate = expireDate;
	}

	public String getOwner() {
		return m_owner;
	}

	public void setOwner(String owner) {
		m_owner = owner;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public  Long getLastVisit() {
		return m_lastVisit;
	}

	public void setLastVisit(Long lastVisit) {
		m_lastVisit = lastVisit;
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}
	public long getBuildDate() {
		return m_buildDate;
	}
	public void setBuildDate(long buildDate) {
		m_buildDate = buildDate;
	}

	public GwtUserLocale getUserLocale() {
		return m_userLocale;
	}

	/**
	 * Replaces the eager default; passing null makes getUserLocale return null.
	 */
	public void setUserLocale(GwtUserLocale userLocale) {
		m_userLocale = userLocale;
	}

	public Long getUserId() {
		return m_userId;
	}

	public void setUserId(Long userId) {
		m_userId = userId;
	}
	
	public String getUserName() {
		return m_userName;
	}
	
	public void setUserName(String userName) {
		m_userName = userName;
	}
	
	public void setAdmin(boolean admin) {
		m_admin = admin;
	}
	
	public boolean isAdmin() {
		return m_admin;
	}

	public String getSignature() {
		return m_signature;
	}

	public void setSignature(String signature) {
		this.m_signature = signature;
	}

	public boolean isLimited() {
		return m_limited;
	}

	public void setLimited(boolean limited) {
		this.m_limited = limited;
	}
	
	public void setProjectsSectionVisible(boolean isVisible) {
		m_projectsSectionVisible = isVisible;
	}
	
	public boolean isProjectsSectionVisible() {
		return m_projectsSectionVisible;
	}
	
	public String getServerName() {
		return m_serverName;
	}

	public void setServerName(String serverName) {
		m_serverName = serverName;
	}

	public HashMap<String, String> getUserSettings() {
		return m_userSettings;
	}

	/**
	 * Swaps the whole map; settings already added to the old map are not carried over.
	 */
	public void setUserSettings(HashMap<String, String> userSettings) {
		m_userSettings = userSettings;
	}	
}
