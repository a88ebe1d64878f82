/*
 * Data returned when a session is opened: the session id, version and build date, expiry, user
 * identity and rights flags, server URL and name, locale, per-user settings and a list of
 * customized file names. Each setter stores the value or reference exactly as given, and each
 * getter returns it unchanged. Apart from the locale and the settings map, the object fields stay
 * null and the primitive fields stay zero or false until set.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;

public class GwtOpenSessionResponse implements IsSerializable{

    private String m_sessionId;
    /**
     * Boxed, so it may be null, unlike the primitive long date fields.
     */
    private Long m_lastVisit;
    private String m_version;
    /**
     * Primitive long, so an unset build date reads as 0; the same holds for m_expireDate and
     * m_userUpdateTime.
     */
    private long m_buildDate;
    private String m_owner;
    private long m_expireDate;
    /**
     * Boxed like m_lastVisit, so callers must check for null before unboxing to a long.
     */
    private Long m_userId;
    private long m_userUpdateTime;

    private String m_userName;

    private String m_signature;

    /**
     * m_admin, m_limited and m_projectsSectionVisible all default to false.
     */
    private boolean m_admin;

    private String m_serverURL;

    private String m_serverName;


    private boolean m_limited;
    
    private boolean m_projectsSectionVisible;

    /**
     * Starts as an empty GwtUserLocale rather than null.
     */
    private GwtUserLocale m_userLocale= new GwtUserLocale();

    /**
     * Starts empty; getUserSettings returns this live map, so callers can add entries in place.
     */
    private HashMap<String,String> m_userSettings = 
            new HashMap<String,String>();
    
    /**
     * Left null until set, so readers must handle null as well as an empty array.
     */
    private String[] m_customizedFiles;
    
    
    
	public long getUserUpdateTime() {
		return m_userUpdateTime;
	}

	public void setUserUpdateTime(long userUpdateTime) {
		m_userUpdateTime = userUpdateTime;
	}

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public String[] getCustomizedFiles() {
		return m_customizedFiles;
	}

	public void setCustomizedFiles(String[] customizedFiles) {
		m_customizedFiles = customizedFiles;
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

	public Long getLastVisit() {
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
		m_signature = signature;
	}

	public String getServerURL() {
		return m_serverURL;
	}

	public void setServerURL(String serverURL) {
		m_serverURL = serverURL;
	}

	public boolean isLimited() {
		return m_limited;
	}

	public void setLimited(boolean limited) {
		m_limited = limited;
	}

	public void setProjectsSectionVisible(boolean projectsSectionVisible) {
		m_projectsSectionVisible = projectsSectionVisible;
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

    public void setUserSettings(HashMap<String, String> userSettings) {
        m_userSettings = userSettings;
    }
}
