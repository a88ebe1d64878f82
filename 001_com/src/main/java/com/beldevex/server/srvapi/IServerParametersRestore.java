package com.beldevex.server.srvapi;

/**
 * Interface to restore server configuration 
 *
 */
public interface IServerParametersRestore {
	
	/**
	 * Changes isSignupAllowed 
	 * @param allow if true allows self registration
	 */
	public void setSignupAllowed(boolean allow);
	
	/**
	 * Changes cache size
	 * @param size cache size in bytes
	 */
	public void setCacheSize(long size);
	
	/**
	 * Each setter pairs with the getter of the same name in IServerParameters.
	 */
	public void setSMTPServer(String smtp);
	
	public void setSMTPPort(int port);
	
	public void setTLSRequired(boolean is);
	
	public void setSMTPUser(String user);
	
	public void setSMTPPassword(String password);

	
}
