/*
 * Emulates the server's current-user and configuration services for tests. User identity, the
 * mighty-mode flag, cache size, signup permission and Google service-account settings live in
 * mutable fields that tests set directly. Folders resolve under TFTestCase's test folder, and
 * mail, server and URL settings are read from TFTestCase test properties. Several URL builders
 * append fixed paths to getServerUrl, so they follow the ServerUrl property.
 */
package com.beldevex.server.srvapi;

import com.beldevex.db.test.TFTestCase;
import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.server.srvapi.auth.ICurrentUser;

import java.io.File;
import java.io.InputStream;

public class SrvApiEmu implements ICurrentUser, IServerParameters
{

	/**
	 * Default user ID applied by the constructor, which through setCurrentUserID also becomes the
	 * SID.
	 */
	protected static final long CURRENT_USER = 8991;
	protected int TREE_CACHE_SIZE = 5000000;
	private Long m_currentUserID;
	private Long m_currentUserSID;
	/**
	 * Stays null until the one-argument getCurrentUserName overload stores a value.
	 */
	private String m_currentUserName;
	private boolean m_bMightyMode;
	private boolean m_isSignupAllowed = true;
	private String m_gapiPrivateKeyFile = "";
	private String m_gapiServiceEMail = "";
	public static final String TEST_OLAP_FOLDER = "testOLAP";

	
	public SrvApiEmu(){
		setCurrentUserID(CURRENT_USER);
	}
	
	@Override
	public long getCurrentUserID() {
		return m_currentUserID;
	}
	
	@Override
	public long getCurrentUserSID() { return m_currentUserSID; }

	public String getCurrentUserName() {
		return m_currentUserName;
	}
	
	public boolean isMightyMode() {
		return m_bMightyMode;
	}
	
	/**
	 * Returns the previous flag, which a caller can pass back later to restore the earlier state.
	 */
	public boolean setMightyMode(boolean bMightyMode) {
		boolean ret = m_bMightyMode;
		m_bMightyMode = bMightyMode;
		return ret;
	}

	
	public void setCurrentUserID(long currentUserID) {
		this.m_currentUserID = currentUserID;
		// Every ID change overwrites the SID with the same value, so a distinct SID must be set
		// with setCurrentUserSID after this call.
		setCurrentUserSID(currentUserID);
	}
	
	public void setCurrentUserSID(long currentUserSID) {
		this.m_currentUserSID = currentUserSID;
	}
	
	/**
	 * Despite its name, this overload stores the user name.
	 */
	public void getCurrentUserName(String currentUserName) {
		m_currentUserName = currentUserName;
	}

	@Override
	public IUserStack getUserStack() {
		// Callers receive null here and must handle it.
		return null;
	}
	
	public void setCacheSize(int treeCacheSize) {
		TREE_CACHE_SIZE = treeCacheSize;
	}

	@Override
	public String getBlobFolder() {
		return new File(TFTestCase.getTfTestFolder(), "testBS").toString();
	}

	@Override
	public long getCacheSize() {
		return TREE_CACHE_SIZE;
	}

	@Override
	public String getIdxFolder() {
		return new File(TFTestCase.getTfTestFolder(), "testIDX").toString();	
	}

	@Override
	public String getOLAPFolder() {
		return new File(TFTestCase.getTfTestFolder(), "testOLAP").toString();	
	}


	@Override
	public String getSMTPPassword() {
		return TFTestCase.getTestProperty("SMTPPassword");
	}

	@Override
	public String getSMTPServer() {
		return TFTestCase.getTestProperty("SMTPServer");
	}

	@Override
	public String getSMTPUser() {
		return TFTestCase.getTestProperty("SMTPUser");
	}

	@Override
	public String getServerUrl() {
		return TFTestCase.getTestProperty("ServerUrl");
	}
	
	@Override
	public String getUserConfirmationUrl(long userSid, String userName){
		return TFTestCase.getTestProperty("UserConfirmationUrl");
	}
	
	@Override
	public String getServerEmailAddress() {
		return TFTestCase.getTestProperty("ServerEmailAddress");
	}
	
	@Override
	public String getServerName() {
		return TFTestCase.getTestProperty("ServerName");
	}
	
	@Override
	public String getFileUrl(long fileId) {
		return "TestFileURL:"+fileId;
	}

	@Override
	public int getSMTPPort() {
		// Falls back to 25 when the property is absent, and a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(TFTestCase.getTestProperty("SMTPPort", "25"));
	}

	@Override
	public boolean isTLSRequired() {
		// Only the exact text "1" yields true; an absent property defaults to "0".
		return TFTestCase.getTestProperty("TLSRequired", "0").equals("1");
	}
	
	@Override
	public String getPasswordRecoveryConfirmationUrl(String userName) {
		// For user "bob" this gives the ServerUrl value followed by "/confirmNewPwd?bob", and a
		// null ServerUrl becomes the text "null" in the result.
		return this.getServerUrl()+"/confirmNewPwd?"+userName;
	}

	@Override
	public String getAttachmentUrl(String token, String testToken) {
		return "TestAttachmentURL:"+token+":"+testToken;
	}

	@Override
	public String getConfigsFolder() {
		return TFTestCase.getTfTestFolder();
	}

	public void setSignupAllowed(boolean bSignupAllowed){
		m_isSignupAllowed = bSignupAllowed;
	}
	@Override
	public boolean isSignupAllowed() {
		return m_isSignupAllowed;
	}
	
	@Override
	public InputStream getGoogleServiceAccountPrivateKey() {
		// Class.getResourceAsStream resolves the name relative to this class's package unless it
		// starts with '/', and returns null when no resource matches.
		return this.getClass().getResourceAsStream(m_gapiPrivateKeyFile);
	}

	@Override
	public String getGoogleServiceAccountEMail() {
		return m_gapiServiceEMail;
	}

	@Override
	public String getGoogleClientId() {
		return "test-mobile-client";
	}
	
	public void setGapiPrivateKeyFile(String gapiFile){
		m_gapiPrivateKeyFile = gapiFile;
	}
	
	public void setGapiServiceEMail(String gapiEMail){
		m_gapiServiceEMail = gapiEMail;
	}

	@Override
	public String getLogsFolder() {
		return new File(TFTestCase.getTfTestFolder(), "testLogs").toString();
	}
	
	@Override
	public OAuthUserInfo queryOAuthUserInfo(String id_token) {
		if( null == id_token )
			return null;
		if( "wrong".equals(id_token) )
			return null;
		// token is colon-separated: four fields passed to OAuthUserInfo in order
		String[] parts = id_token.split(":");
		// "a:b:c:d" yields a, b, c, d, and extra fields are ignored. String.split drops trailing
		// empty fields, so "a:b:c:" has three parts and, like any token with fewer than four,
		// throws ArrayIndexOutOfBoundsException.
		return new OAuthUserInfo(parts[0], parts[1], parts[2], parts[3]);
	}

	@Override
	public String getWebContentFile(WebContentFile file) {
		// Without a resource ID the bare file name is returned. Resource "r1" with file "x.css"
		// gives ServerUrl + "/plugins/wcn/r1/x.css".
		if(null == file.getResourceId())
			return file.getFileName();
		return getServerUrl()+"/plugins/wcn/"+file.getResourceId()+"/"+file.getFileName();
	}

	@Override
	public String getUserInvitationConfirmationUrl(String invitationGuid) {
		// The GUID is appended as given, with no URL encoding.
		return getServerUrl()+"/inv?guid="+invitationGuid;
	}

}
