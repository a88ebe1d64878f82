package com.beldevex.server.srvapi;

import com.beldevex.document.elements.macros.def.intf.WebContentFile;

import java.io.InputStream;

/**
 * Interface to access server parameters
 *
 */
public interface IServerParameters {
	
	/**
	 * 
	 * @return true if server can let users self register
	 */
	public boolean isSignupAllowed();
	
	public String getIdxFolder();
	
	public String getBlobFolder();
	
	public String getOLAPFolder();
	
	public String getLogsFolder();
	
	/**
	 * The value is in bytes, matching setCacheSize in IServerParametersRestore.
	 */
	public long getCacheSize();

	public String getSMTPServer();
	
	public int getSMTPPort();
	
	public boolean isTLSRequired();
	
	public String getSMTPUser();
	
	public String getSMTPPassword();

	String getServerUrl();

	/**
	 * Builds a confirmation link from a numeric id and a token.
	 */
	String getUserConfirmationUrl(long l, String confirmToken);

	String getServerEmailAddress();

	String getServerName();

	String getFileUrl(long n);

	String getPasswordRecoveryConfirmationUrl(String confirmToken);
	/**
	 * Builds a link from an attachment id and a file name.
	 */
	String getAttachmentUrl(String id, String filename);

	String getConfigsFolder();

	InputStream getGoogleServiceAccountPrivateKey();
	
	String getGoogleServiceAccountEMail();

	/**
	 * OAuth client id of this application, which the mobile client's Google sign-in tokens must be
	 * issued for.
	 */
	String getGoogleClientId();

    OAuthUserInfo queryOAuthUserInfo(String token);

	/**
	 * URL of a file published by a web content extension; the bare file name when it has no resource id.
	 */
	String getWebContentFile(WebContentFile file);

	/**
	 * Link a user invited by mail follows to confirm the invitation.
	 */
	String getUserInvitationConfirmationUrl(String invitationGuid);

}
