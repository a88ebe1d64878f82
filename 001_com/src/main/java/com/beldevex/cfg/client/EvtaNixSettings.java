/*
 * Carries server-wide settings as a GWT RPC serializable bean: the outgoing mail server and its
 * credentials, the admin address, the server URL and name, attachment limits, a copy-files limit
 * and a signup switch. Fields are set and read only through plain accessors. Attachment size,
 * blocked attachments and the copy limit start from defaults, so a fresh instance already holds
 * values for them.
 */
package com.beldevex.cfg.client;

import com.google.gwt.user.client.rpc.IsSerializable;

public class EvtaNixSettings implements IsSerializable {
	/**
	 * Starting value of m_maxAttachmentSize; the int is widened to long on assignment.
	 */
	public static final int DEFAULT_ATTACHMENT_SIZE = 2000000;
	/**
	 * Starting value of m_copyFilesLimit for a new instance.
	 */
	public static final int DEFAULT_COPY_FILES_LIMIT = 20;
	private String m_smtpServer;
	/**
	 * Holds 0 until set; nothing here checks the port range.
	 */
	private int m_smtpPort;
	private boolean m_smtpTls;

	private String m_adminEmail;

	private String m_smtpUser;
	private String m_smtpPassword;

	private String m_serverURL;
	private String m_serverName;
	/**
	 * Plain flag read through isShortAddTeamMemberDlg; like the other booleans, it defaults to
	 * false.
	 */
	private boolean m_shortAddTeamMemberDlg;

	private long m_maxAttachmentSize = DEFAULT_ATTACHMENT_SIZE;
	/**
	 * Kept non-null: it starts empty and the setter maps null back to an empty string, so callers
	 * can use it without a null check.
	 */
	private String m_blockedAttachments = "";
	private int m_copyFilesLimit = DEFAULT_COPY_FILES_LIMIT;
	private boolean m_allowSignup;

	public int getCopyFilesLimit() {
		return m_copyFilesLimit;
	}

	public void setCopyFilesLimit(int copyFilesLimit) {
		m_copyFilesLimit = copyFilesLimit;
	}

	public String getBlockedAttachments() {
		return m_blockedAttachments;
	}

	public void setBlockedAttachments(String blockedAttachments) {
		m_blockedAttachments = blockedAttachments == null ? "" : blockedAttachments;
	}

	public long getMaxAttachmentSize() {
		return m_maxAttachmentSize;
	}

	public void setMaxAttachmentSize(long maxAttachmentSize) {
		m_maxAttachmentSize = maxAttachmentSize;
	}

	public boolean isShortAddTeamMemberDlg() {
		return m_shortAddTeamMemberDlg;
	}

	public void setShortAddTeamMemberDlg(boolean shortAddTeamMemberDlg) {
		m_shortAddTeamMemberDlg = shortAddTeamMemberDlg;
	}

	public String getAdminEmail() {
		return m_adminEmail;
	}

	public void setAdminEmail(String adminEmail) {
		m_adminEmail = adminEmail;
	}

	public String getSmtpServer() {
		return m_smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		m_smtpServer = smtpServer;
	}

	public String getSmtpPassword() {
		return m_smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		m_smtpPassword = smtpPassword;
	}

	public String getSmtpUser() {
		return m_smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		m_smtpUser = smtpUser;
	}

	public String getServerURL() {
		return m_serverURL;
	}

	public void setServerURL(String serverURL) {
		m_serverURL = serverURL;
	}

	public String getServerName() {
		return m_serverName;
	}

	public void setServerName(String serverName) {
		m_serverName = serverName;
	}

	public boolean isAllowSignup() {
		return m_allowSignup;
	}

	public void setAllowSignup(boolean allowSignup) {
		m_allowSignup = allowSignup;
	}

	public int getSmtpPort() {
		return m_smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		m_smtpPort = smtpPort;
	}

	public boolean isSmtpTls() {
		return m_smtpTls;
	}

	public void setSmtpTls(boolean smtpTls) {
		m_smtpTls = smtpTls;
	}
}
