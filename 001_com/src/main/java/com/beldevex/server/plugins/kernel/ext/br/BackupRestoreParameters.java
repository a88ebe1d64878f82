/*
 * Saves a fixed set of server settings into a backup and applies them again on restore. Backup
 * fills a StoredServerParameters from IServerParameters and writes it under KEY_DATA. Restore
 * reads that object back and pushes each value through IServerParametersRestore. The settings are
 * sign-up permission, cache size and the SMTP server, port, TLS flag, user and password.
 */
package com.beldevex.server.plugins.kernel.ext.br;

import com.beldevex.server.plugins.kernel.ep.br.IBackupStorage;
import com.beldevex.server.plugins.kernel.ep.br.IRestoreStorage;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestoreEntry;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.IServerParametersRestore;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IPropSerializabe;

public class BackupRestoreParameters extends
		PKEPBackupRestoreEntry {
	
	/**
	 * Plain holder for the saved settings. Each value has a getter and setter, and backup and
	 * restore move the values one by one in the same order.
	 */
	public static class StoredServerParameters implements IPropSerializabe{
		public StoredServerParameters() {}
		
		private boolean m_signupAllowed;
		private long m_cacheSize;
				
		private String m_SMTPServer;
		private int m_SMTPPort;
		private boolean m_TLSRequired;
		private String m_SMTPUser;
		private String m_SMTPPassword;
		
		public Integer getSMTPPort() {
			return m_SMTPPort;
		}

		/**
		 * The Integer is unboxed into an int field, so passing null throws a NullPointerException.
		 */
		public void setSMTPPort(Integer port) {
			m_SMTPPort = port;
		}

		public String getSMTPUser() {
			return m_SMTPUser;
		}

		public void setSMTPUser(String user) {
			m_SMTPUser = user;
		}

		public String getSMTPPassword() {
			return m_SMTPPassword;
		}

		public void setSMTPPassword(String password) {
			m_SMTPPassword = password;
		}		
		
		public void setCacheSize(Long cacheSize) {
			m_cacheSize = cacheSize;
		}

		public Long getCacheSize() {
			return m_cacheSize;
		}
		
		public void setSMTPServer(String sMTPServer) {
			m_SMTPServer = sMTPServer;
		}

		public String getSMTPServer() {
			return m_SMTPServer;
		}
		
		/**
		 * Reads every stored value from the running server's IServerParameters; backup calls this
		 * before writing the object.
		 */
		public void copyParametersFromInterface() {
			IServerParameters isp = (IServerParameters)ApiStack.getInterface(IServerParameters.class);
			setSignupAllowed(isp.isSignupAllowed());
			setCacheSize(isp.getCacheSize());
			setSMTPServer(isp.getSMTPServer());
			setSMTPPort(isp.getSMTPPort());
			setTLSRequired(isp.isTLSRequired());
			setSMTPUser(isp.getSMTPUser());
			setSMTPPassword(isp.getSMTPPassword());
		}
		
		public void restoreParameters() {
			IServerParametersRestore ispr = 
				(IServerParametersRestore) ApiStack.queryInterface(IServerParametersRestore.class);
			// queryInterface may yield null when no restore interface is registered; in that case
			// nothing is applied and restore ends silently.
			if(null == ispr) return;
			
			ispr.setSignupAllowed(isSignupAllowed());
			ispr.setCacheSize(getCacheSize());
			ispr.setSMTPServer(getSMTPServer());
			ispr.setSMTPPort(getSMTPPort());
			ispr.setTLSRequired(isTLSRequired());
			ispr.setSMTPUser(getSMTPUser());
			ispr.setSMTPPassword(getSMTPPassword());
		}

		/**
		 * Boxed and primitive overloads both set the same field; a null Boolean here fails on
		 * unboxing.
		 */
		public void setSignupAllowed(Boolean signupAllowed) {
			this.m_signupAllowed = signupAllowed;
		}

		public Boolean getSignupAllowed() {
			return isSignupAllowed();
		}
		
		public void setTLSRequired(Boolean tLSRequired) {
			m_TLSRequired = tLSRequired;
		}

		public Boolean getTLSRequired() {
			return isTLSRequired();
		}

		public void setSignupAllowed(boolean signupAllowed) {
			this.m_signupAllowed = signupAllowed;
		}

		public boolean isSignupAllowed() {
			return m_signupAllowed;
		}

		public void setTLSRequired(boolean tLSRequired) {
			m_TLSRequired = tLSRequired;
		}

		public boolean isTLSRequired() {
			return m_TLSRequired;
		}
		
	}
	
	/**
	 * Key the stored object is written under and read back from; it is public, static and not
	 * final.
	 */
	public static String KEY_DATA = "data";

	public void backup(IBackupStorage stg) {
		StoredServerParameters sp = new StoredServerParameters();
		sp.copyParametersFromInterface();
		stg.writeObject(KEY_DATA, sp);
	}

	public void restore(IRestoreStorage stg) {
		// The cast expects exactly the StoredServerParameters type that backup wrote under this
		// key.
		StoredServerParameters sp = (StoredServerParameters)stg.readObject(KEY_DATA);
		sp.restoreParameters();
	}

}
